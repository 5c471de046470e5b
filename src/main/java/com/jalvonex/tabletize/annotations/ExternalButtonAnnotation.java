package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * The button a modal LinkAnnotationView is shown as: a tap opens its link, read from the "page"
 * param as for an External ButtonAnnotation.
 */
public class ExternalButtonAnnotation extends ButtonAnnotation {

	public ExternalButtonAnnotation(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		setExternalUrl(getParams().get(Constants.KEY_DATA_PAGE));
	}

	@Override
	protected void click() {
		if (mExternalUrl != null)
			((ITabletizeInterface) getContext()).openExternalUrl(mExternalUrl);
	}

}
