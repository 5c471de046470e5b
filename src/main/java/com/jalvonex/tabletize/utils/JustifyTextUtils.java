package com.jalvonex.tabletize.utils;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Justifies a TextView's text by rewriting it: each paragraph is broken into lines that fit the
 * width, and the spaces of every line but a paragraph's last are widened until the line fills it.
 */
public class JustifyTextUtils {

	/**
	 * Justifies to the view's own width.
	 */
	public static void justify(TextView textView) {
		justifyText(textView, textView.getWidth(), textView.getResources().getDisplayMetrics().density);
	}

	/**
	 * @param width the view width in pixels; nothing changes while it is 0
	 * @param density display density: one dp is kept free so a filled line never wraps again
	 */
	public static void justifyText(TextView textView, float width, float density) {
		float available = width - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight() - density;
		String text = textView.getText().toString();
		if (available <= 0 || text.length() == 0) {
			return;
		}
		Paint paint = textView.getPaint();
		float spaceWidth = paint.measureText(" ");
		StringBuilder result = new StringBuilder();
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				result.append('\n');
			}
			List<String> line = new ArrayList<String>();
			float lineWidth = 0;
			for (String word : paragraphs[p].trim().split("\\s+")) {
				float wordWidth = paint.measureText(word);
				if (!line.isEmpty() && lineWidth + spaceWidth + wordWidth > available) {
					result.append(fillLine(line, available - lineWidth, spaceWidth)).append('\n');
					line.clear();
					lineWidth = 0;
				}
				lineWidth += (line.isEmpty() ? 0 : spaceWidth) + wordWidth;
				line.add(word);
			}
			result.append(TextUtils.join(" ", line));
		}
		textView.setText(result.toString());
	}

	/**
	 * Joins the words, spreading the spaces that fit in the free width over the gaps from the left.
	 */
	private static String fillLine(List<String> words, float free, float spaceWidth) {
		int gaps = words.size() - 1;
		if (gaps == 0 || spaceWidth <= 0) {
			return TextUtils.join(" ", words);
		}
		int extra = (int) (free / spaceWidth);
		StringBuilder line = new StringBuilder(words.get(0));
		for (int i = 1; i <= gaps; i++) {
			int spaces = 1 + extra / gaps + (i <= extra % gaps ? 1 : 0);
			for (int s = 0; s < spaces; s++) {
				line.append(' ');
			}
			line.append(words.get(i));
		}
		return line.toString();
	}

}
