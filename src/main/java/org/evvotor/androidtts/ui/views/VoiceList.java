/*
 * Builds a horizontal scroller holding a single LinearLayout row. The constructor puts the "buy
 * all" element in that row, and addVoice inserts each voice element before the row's last child,
 * so "buy all" stays at the end. Each element draws itself from its locked flag and from the voice
 * SessionHandler holds as selected. VoiceDataChanged recomputes locked from SessionHandler for
 * every voice element and redraws them, and each tap on a voice calls it after the callback. With
 * no callback set, a tap only refreshes the tray.
 */
package org.evvotor.androidtts.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.voiceData.Voice;

/**
 * The voice tray: a scrolling row with one element per voice, owned voices in blue (the selected
 * one in green), locked ones in grey marked "Buy", and a "buy all" element at the end.
 */
public class VoiceList extends HorizontalScrollView {

	/**
	 * Hears taps on the tray's elements.
	 */
	public interface VoiceClickCallback {
		/**
		 * purchased is the element's unlocked state at the moment of the tap, before the tray
		 * refreshes.
		 */
		void onClick(Voice voice, boolean purchased);

		void onBuyAll();

		void onRestoreVoices();
	}

	private VoiceClickCallback callback;
	private LinearLayout row;
	/**
	 * Read by styleElement when an element is created; it starts as MATCH_PARENT, which is
	 * negative, hence the Math.max in styleElement.
	 */
	private int elementHeight = LinearLayout.LayoutParams.MATCH_PARENT;

	public VoiceList(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setBaselineAligned(false);
		// A HorizontalScrollView takes a single direct child, so every element goes into row
		// rather than into the scroller.
		addView(row);

		TextView buyAll = new TextView(context);
		styleElement(buyAll);
		buyAll.setText(R.string.buyAll);
		buyAll.setBackgroundResource(R.color.voiceBuyAll);
		buyAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onBuyAll();
				}
			}
		});
		row.addView(buyAll);
	}

	public void setOnVoiceClick(VoiceClickCallback callback) {
		this.callback = callback;
	}

	/**
	 * Adds an element for the voice, before "buy all".
	 */
	public void addVoice(Voice voice, boolean locked) {
		VoiceElement element = new VoiceElement(voice, locked);
		// childCount - 1 is where "buy all" sits. With only "buy all" present the count is 1, so
		// the voice goes in at 0; with two voices added the count is 3, the third voice goes in at
		// 2 and "buy all" moves to 3.
		row.addView(element, row.getChildCount() - 1);
		element.show();
	}

	/**
	 * Re-reads from the {@link SessionHandler} which voices are owned and which one is selected.
	 */
	public void VoiceDataChanged() {
		for (int x = 0; x < row.getChildCount(); x++) {
			if (row.getChildAt(x) instanceof VoiceElement) {
				VoiceElement element = (VoiceElement) row.getChildAt(x);
				// The locked flag passed to addVoice lasts only until this refresh, which derives
				// it from the voice's apiName string.
				element.locked = !SessionHandler.Singleton().isVoicePurchased(getContext().getString(element.voice.apiName));
				element.show();
			}
		}
	}

	public void setElementHeight(int height) {
		// The height is stored for elements created later and applied to the existing ones;
		// requestLayout is needed because changing layout params in place does not trigger a
		// layout pass.
		elementHeight = height;
		for (int x = 0; x < row.getChildCount(); x++) {
			row.getChildAt(x).getLayoutParams().height = height;
			row.getChildAt(x).setMinimumWidth(height);
		}
		row.requestLayout();
	}

	private void styleElement(TextView element) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, elementHeight);
		// The margin and the padding below are raw pixels, not scaled for screen density.
		params.rightMargin = 4;
		element.setLayoutParams(params);
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so the minimum width falls back to
		// 0 instead of taking a negative value.
		element.setMinimumWidth(Math.max(elementHeight, 0));
		element.setGravity(Gravity.CENTER);
		element.setTextColor(Color.WHITE);
		element.setPadding(16, 8, 16, 8);
	}

	private class VoiceElement extends TextView implements View.OnClickListener {
		final Voice voice;
		boolean locked;

		VoiceElement(Voice voice, boolean locked) {
			super(VoiceList.this.getContext());
			this.voice = voice;
			this.locked = locked;
			styleElement(this);
			setOnClickListener(this);
		}

		void show() {
			String name = getContext().getString(voice.name);
			if (locked) {
				setText(name + "\n" + getContext().getString(R.string.locked));
				setBackgroundResource(R.color.voiceLocked);
			} else {
				setText(name);
				// Only unlocked elements can show as selected; the voice's apiName string is
				// compared with the voice stored in the session.
				boolean selected = getContext().getString(voice.apiName).equals(SessionHandler.Singleton().getVoice());
				setBackgroundResource(selected ? R.color.voiceSelected : R.color.voiceOwned);
			}
		}

		@Override
		public void onClick(View v) {
			if (callback != null) {
				callback.onClick(voice, !locked);
			}
			// Refreshing after the callback lets a purchase or selection made inside the callback
			// show immediately on every element.
			VoiceDataChanged();
		}
	}
}
