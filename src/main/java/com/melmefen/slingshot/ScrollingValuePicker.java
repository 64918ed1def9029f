/*
 * Shows a horizontally scrolling strip of favorite circles loaded from the database for the
 * current static wheelType. Mono loads mono circles, while Color and Kelvin load the RGB and
 * Kelvin circles together. Each circle becomes a Favorite view whose view id is the circle id. A
 * click passes that id to the FavoriteAndWheelSelection given through setInstance, and a swipe
 * deletes the circle from the database, the list and the strip.
 */
package com.melmefen.slingshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melmefen.slingshot.db.TableFavoriteCircles;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.Favorite;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.util.XKGColors;

import java.util.List;

public class ScrollingValuePicker extends FrameLayout implements
android.view.View.OnClickListener {
	private ObservableHorizontalScrollView mScrollView;

	public LinearLayout container;
	/**
	 * Static and shared by every picker; it is read when the constructor or
	 * addChildAtFirstPosition loads circles, so it must be set beforehand. Any other value loads
	 * no list.
	 */
	public static XKGColors.WheelType wheelType;
	FavoriteAndWheelSelection selection;
	List<FavoriteCircle> favoriteCircles;
	TableFavoriteCircles.FavoriteCircleType favoriteCircleType;
	MelmeFenDBAdapter db;
	public ScrollingValuePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		db = new MelmeFenDBAdapter(context);
		getFavoriteCircles();
		// The inflation attributes are passed on to the inner scroll view too.
		mScrollView = new ObservableHorizontalScrollView(context, attrs);

		mScrollView.setHorizontalScrollBarEnabled(false);	

		addView(mScrollView);		

		container = new LinearLayout(context);	
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		mScrollView.addView(container);
		// Only circles with at least one marker get a view.
		for (FavoriteCircle favoriteCircle : favoriteCircles)
			if (favoriteCircle.getMarkers() != null
			&& favoriteCircle.getMarkers().size() > 0)
				addFavView(favoriteCircle);
	}

	/**
	 * Picks the circle type and list for the current wheelType; favoriteCircleType is recorded
	 * only here.
	 */
	private void getFavoriteCircles() {
		if (wheelType == XKGColors.WheelType.Mono) {
			favoriteCircleType = TableFavoriteCircles.FavoriteCircleType.Mono;
			favoriteCircles = db.getFavoriteCircles(favoriteCircleType);
		} else if (wheelType == XKGColors.WheelType.Color
		|| wheelType == XKGColors.WheelType.Kelvin) {
			favoriteCircleType = TableFavoriteCircles.FavoriteCircleType.RGB;
			favoriteCircles = db.getRGBAndKelvinFavoriteCircles();
		}
	}

	/**
	 * The circle id becomes the view id, so onClick can report which circle was tapped. canDismiss
	 * returning true lets any favorite be swiped away.
	 */
	public void addFavView(FavoriteCircle favoriteCircle) {
		Favorite fav = new Favorite(getContext(), favoriteCircle);
		fav.setId(favoriteCircle.getId());
		fav.setOnClickListener(this);
		fav.setOnTouchListener(new SwipeDismissTouchListener(fav, null,
		new SwipeDismissTouchListener.DismissCallbacks() {
			public boolean canDismiss(Object token) {
				return true;
			}

			public void onDismiss(View view, Object token) {
				// The view's own circle goes, whatever its place in the list.
				db.deleteFavoriteCircle(favoriteCircle);
				favoriteCircles.remove(favoriteCircle);
				container.removeView(view);
			}
		}));
		container.addView(fav);
	}

	public void addChildAtFirstPosition() {
		// Reloads the list and takes index 0 as the circle just added. The view goes in at
		// position 0, first like the list. An empty list makes get(0) throw.
		getFavoriteCircles();
		FavoriteCircle favoriteCircle = favoriteCircles.get(0);
		Favorite fav = new Favorite(getContext(), favoriteCircle);
		fav.setId(favoriteCircle.getId());
		fav.setOnClickListener(this);
		fav.setOnTouchListener(new SwipeDismissTouchListener(fav, null,
		new SwipeDismissTouchListener.DismissCallbacks() {
			public boolean canDismiss(Object token) {
				return true;
			}

			public void onDismiss(View view, Object token) {
				db.deleteFavoriteCircle(favoriteCircle);
				favoriteCircles.remove(favoriteCircle);
				container.removeView(view);
			}
		}));
		container.addView(fav, 0);
	}

	public void onClick(View view) {
		// setInstance must have been called before the first click.
		selection.sendSelectedFavWheel(view.getId());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void setInstance(FavoriteAndWheelSelection selection) {
		this.selection = selection;
	}
}
