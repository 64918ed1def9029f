package com.melmefen.slingshot.util;

/**
 * The base animations a saved pattern can be built on, one per BasicPattern base name. A
 * WavePatternHolder keeps the one of its base name (setBasePatternUI).
 */
public enum WaveType {
    Solid(BasicPattern.SOLID),
    Wave("wave"),
    Wave2("wave2"),
    Wave3("wave3"),
    Wave4("wave4"),
    Wave5("wave5"),
    Wave6("wave6"),
    Wave7("wave7"),
    Wave8("wave8"),
    Line1("line1"),
    Line2("line2"),
    Strobe("strobe"),
    Heart("heart"),
    Burst("burst");

    private final String baseName;

    WaveType(String baseName) {
        this.baseName = baseName;
    }

    /**
     * The type of a stored base name, or null when the name (or null) has no base pattern. Never
     * throws, as it runs for every pattern row read.
     */
    public static WaveType getBasePattern(String baseName) {
        if (baseName == null) return null;
        for (WaveType type : values()) {
            if (type.baseName.equals(baseName)) return type;
        }
        return null;
    }
}
