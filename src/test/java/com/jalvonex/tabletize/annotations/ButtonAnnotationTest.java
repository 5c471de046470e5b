/*
 * Tests button-like annotations by placing them on pages of the imported document, launching the
 * app, tapping through Gestures.tap and checking what follows. Page positions come from the page
 * scroller as (column, row) pairs, dialogs come from ShadowAlertDialog, started intents from
 * shadowOf(reader) and broadcasts from Launcher.broadcasts. Each test resets AppState first.
 * Navigation is awaited with waitForPage, while dialogs, intents and visibility are checked
 * straight after the tap.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.annotations.Gestures.annotation;
import static com.jalvonex.tabletize.annotations.Gestures.resource;
import static com.jalvonex.tabletize.annotations.Gestures.shown;
import static com.jalvonex.tabletize.annotations.Gestures.tap;
import static com.jalvonex.tabletize.annotations.Gestures.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotationactivities.AnnotationActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The button annotations on the start page of the imported document (column 0: p1, p2; column 1:
 * p3): go to a page with its params, the password prompt, external links, the modal launcher, the
 * controller button, the switch and the share button.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonAnnotationTest {

	@Before
	public void freshApp() throws Exception {
		// Clears app state left by an earlier test before any content is cached or launched.
		AppState.reset();
	}

	/**
	 * All plain buttons here share one geometry, so a test with one button per page only chooses
	 * its params.
	 */
	private static JSONObject button(JSONObject params) throws Exception {
		return annotation("ButtonAnnotation", 60, 200, 200, 60, params);
	}

	@Test
	public void aButtonGoesToTheColumnAndRowItNamesAndHandsThatPageItsParams() throws Exception {
		JSONObject doc = Content.document();
		JSONArray columns = doc.getJSONArray("columns");
		// p1's button names column 1, row 0, which is p3. It hands that page pageParams whose
		// placeHolder is meant to replace the text of p3's button.
		columns.getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("annotations", new JSONArray().put(button(
				new JSONObject().put("column", 1).put("row", 0).put("placeHolder", "Go")
						.put("pageParams", new JSONObject().put("params", new JSONObject().put("placeHolder", "Welcome"))))));
		columns.getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("annotations", new JSONArray().put(button(
				new JSONObject().put("buttonType", "WishList").put("canReceiveParams", 1).put("placeHolder", "Page 3"))));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();

		tap(reader, shown(reader, "p1", ButtonAnnotation.class));
		// waitForPage returns the position reached, compared here with column 1, row 0.
		assertEquals(new Pair<Integer, Integer>(1, 0), waitForPage(reader, 1, 0));
		assertEquals("Welcome", shown(reader, "p3", ButtonAnnotation.class).textView.getText().toString());
	}

	/**
	 * Taps the p1 button, types into the prompt's EditText and confirms with the neutral button.
	 * It then runs 300 ms so any refusal dialog or page move has happened, and returns the prompt
	 * so its title can be checked.
	 */
	private static AlertDialog typePassword(TabletizeActivity reader, String password) throws Exception {
		tap(reader, shown(reader, "p1", ButtonAnnotation.class));
		// The latest dialog is the prompt the tap just opened.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(password);
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Launcher.run(300);
		return prompt;
	}

	@Test
	public void thePasswordPromptRefusesAWrongPasswordAndOpensThePageOnTheRightOne() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(button(new JSONObject().put("toPageId", "p3")
				.put("checkPassword", 1).put("password", "Sesame").put("alertTitle", "Locked"))));
		TabletizeActivity reader = Launcher.launch();

		AlertDialog prompt = typePassword(reader, "open up");
		assertEquals("Locked", shadowOf(prompt).getTitle().toString());
		// After a wrong password, the newest dialog is the refusal rather than the prompt. The
		// page stays at (0, 0).
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.wrong_password), shadowOf(refusal).getMessage().toString());
		assertEquals(new Pair<Integer, Integer>(0, 0), reader.getPageScroller().getCurrentPageIndex());

		// The padded password is expected to open p3, so the check ignores surrounding spaces.
		typePassword(reader, " Sesame ");
		assertEquals(new Pair<Integer, Integer>(1, 0), waitForPage(reader, 1, 0));
	}

	private static void assertBrowserOpened(TabletizeActivity reader, String url) {
		// getNextStartedActivity removes the intent it returns, so each call checks a different
		// start.
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url), browser.getData());
	}

	@Test
	public void anExternalButtonOpensItsPageInTheBrowserAndKeepsItsImage() throws Exception {
		// Makes the image the button names available before launch, so it can be loaded.
		resource("news.png");
		Content.startPageAnnotations(new JSONArray().put(button(new JSONObject().put("buttonType", "External")
				.put("page", "http://127.0.0.1/news").put("placeHolder", "News").put("immaginePulsante", "news.png"))));
		TabletizeActivity reader = Launcher.launch();
		ButtonAnnotation news = shown(reader, "p1", ButtonAnnotation.class);
		tap(reader, news);
		assertBrowserOpened(reader, "http://127.0.0.1/news");
		// The button still shows its loaded image after the tap.
		assertNotNull(((BitmapDrawable) news.imageView.getDrawable()).getBitmap());
	}

	@Test
	public void aModalLinkAnnotationOpensItsLink() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(annotation("LinkAnnotationView", 60, 200, 200, 60,
				new JSONObject().put("page", "http://127.0.0.1/link").put("placeHolder", "Link")).put("isModal", 1)));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ExternalButtonAnnotation.class));
		assertBrowserOpened(reader, "http://127.0.0.1/link");
	}

	@Test
	public void aModalAnnotationShowsItsImageAndOpensInAnnotationActivity() throws Exception {
		resource("open.png");
		Content.startPageAnnotations(new JSONArray().put(annotation("LabelAnnotationView", 60, 200, 200, 60,
				new JSONObject().put("placeHolder", "Shown full screen").put("immaginePulsante", "open.png")).put("isModal", 1)));
		TabletizeActivity reader = Launcher.launch();
		// A modal label appears as a launcher whose background is its image, not as the label
		// itself.
		LaunchActivityAnnotation launcher = shown(reader, "p1", LaunchActivityAnnotation.class);
		assertTrue(launcher.getBackground() instanceof BitmapDrawable);

		tap(reader, launcher);
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(AnnotationActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric records the start but runs no activity, so the modal activity is built from
		// the captured intent. run(100) then lets it add its annotations.
		AnnotationActivity modal = Robolectric.buildActivity(AnnotationActivity.class, started).setup().get();
		Launcher.run(100);
		List<LabelAnnotationView> labels = Launcher.find(modal.getWindow().getDecorView(), LabelAnnotationView.class);
		// The label's text lives in its EditText with id now.
		assertEquals("Shown full screen", ((EditText) labels.get(0).findViewById(R.id.now)).getText().toString());
	}

	@Test
	public void aControllerButtonSendsItsNotificationAndTheListeningAnnotationHides() throws Exception {
		// The controller sends hideAnnotation with a payload, and the button on the same page
		// listens for that name through notificationType.
		Content.startPageAnnotations(new JSONArray()
				.put(annotation("ButtonControllerAnnotationView", 60, 100, 200, 60, new JSONObject().put("placeHolder", "Hide")
						.put("notificationTypeToSend", "hideAnnotation").put("payload", new JSONObject().put("from", "controller"))))
				.put(button(new JSONObject().put("buttonType", "WishList").put("placeHolder", "Hidden on request")
						.put("notificationType", "hideAnnotation"))));
		TabletizeActivity reader = Launcher.launch();
		ButtonAnnotation listening = shown(reader, "p1", ButtonAnnotation.class);

		tap(reader, shown(reader, "p1", ButtonControllerAnnotationView.class));
		// The listening annotation is hidden as INVISIBLE, so it keeps its place in the layout.
		assertEquals(android.view.View.INVISIBLE, listening.getVisibility());
	}

	@Test
	public void aSwitchMovesToItsNextStateAndSendsThatStatesCommand() throws Exception {
		resource("off.png");
		resource("on.png");
		// Two states, each with its image, command and payload. The switch starts in state 0
		// (off.png), and a tap moves it to state 1.
		JSONArray states = new JSONArray()
				.put(new JSONObject().put("immaginePulsante", "off.png").put("notificationTypeToSend", "lightOff")
						.put("payload", new JSONObject().put("light", "off")))
				.put(new JSONObject().put("immaginePulsante", "on.png").put("notificationTypeToSend", "lightOn")
						.put("payload", new JSONObject().put("light", "on")));
		Content.startPageAnnotations(new JSONArray().put(annotation("SwitchButtonAnnotationView", 60, 200, 100, 100,
				new JSONObject()).put("datas", new JSONObject().put("states", states))));
		TabletizeActivity reader = Launcher.launch();
		// The listener is registered before the tap so the lightOn broadcast is caught. The
		// returned list fills as intents arrive.
		List<Intent> sent = Launcher.broadcasts("lightOn");
		SwitchButtonAnnotationView switchButton = shown(reader, "p1", SwitchButtonAnnotationView.class);
		ImageView image = switchButton.mButton;
		assertNotNull(image.getDrawable());

		tap(reader, image);
		// The drawable's level equals the index of the state now shown: 1, for on.png.
		assertEquals(1, image.getDrawable().getLevel());
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("light", "on");
		assertEquals(1, sent.size());
		// The JSON payload arrives as a HashMap of strings, so {"light": "on"} equals a map with
		// that one entry.
		assertEquals(payload, sent.get(0).getSerializableExtra("payload"));
	}

	@Test
	public void aShareButtonOpensTheShareChooserWithItsImageUrlAndTextOnly() throws Exception {
		// the document starts on p3, in column 1
		JSONObject doc = Content.document().put("startColumn", 1);
		// The share button sits on p3, which is shown first because startColumn is 1.
		doc.getJSONArray("columns").getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("annotations",
				new JSONArray().put(annotation("ShareSocialAnnotationView", 60, 200, 200, 60,
						new JSONObject().put("placeHolder", "Share").put("imageToShare", "cover.png")
								.put("urlToShare", "http://127.0.0.1/issue").put("stringToShare", "Read this"))));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p3", ShareSocialAnnotationView.class));

		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text and the URL are joined with one space.
		assertEquals("Read this http://127.0.0.1/issue", send.getStringExtra(Intent.EXTRA_TEXT));
		// Only the path's end is checked: the image is expected from the app's tabletize folder.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/tabletize/cover.png"));
		// Sharing starts only the chooser.
		assertNull(shadowOf(reader).getNextStartedActivity());
		Launcher.run(500);
		// After sharing, the reader is still on p3, at column 1, row 0.
		assertEquals(new Pair<Integer, Integer>(1, 0), reader.getPageScroller().getCurrentPageIndex());
	}

	@Test
	public void aShareButtonWithoutAUrlSharesJustItsText() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(annotation("ShareSocialAnnotationView", 60, 200, 200, 60,
				new JSONObject().put("placeHolder", "Share").put("stringToShare", "Read this"))));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ShareSocialAnnotationView.class));

		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Without urlToShare, the text is shared alone, with no trailing space.
		assertEquals("Read this", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
