/*
 * Tests forms placed on the start page, run under Robolectric. Before each test the app state is
 * reset and a loopback HttpServer on a free port starts. It records every request to /form as
 * method, URI and body in a blocking queue, which tests poll with a timeout after tapping a
 * button. The field, submit and listener helpers build the annotation JSON, which is handed to
 * Content before Launcher.launch starts the reader. Submit tests check the encoding, the formOrder
 * sorting, the group filtering, the refusal of empty fields and the toast on a server error;
 * listener tests check which page an operation opens.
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
import static org.robolectric.Shadows.shadowOf;

import android.util.Pair;
import android.view.Gravity;
import android.widget.EditText;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Forms on the start page of the imported document: text fields and labels sent by a submit button
 * to a loopback server, and listener buttons running their operation on the page's values.
 */
@RunWith(RobolectricTestRunner.class)
public class FormAnnotationTest {

	/**
	 * Created anew in freshApp and stopped in stopServer, so url() only has a port after freshApp
	 * has run.
	 */
	private HttpServer server;
	/** Each request the server got: method, path with query, and body. */
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();

	@Before
	public void freshApp() throws Exception {
		// Reset runs before any content is set up, so each test builds its start page on the same
		// empty app state.
		AppState.reset();
		// Port 0 lets the OS pick a free port, which is why url() reads the real one back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/form", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The whole request body is read until read() returns -1, before the response is
				// sent.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b != -1; b = in.read()) {
					body.write(b);
				}
				// The handler runs on the server's thread while the test polls on its own thread,
				// hence the thread-safe LinkedBlockingQueue.
				requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().toString(), body.toString("UTF-8") });
				// Status 200 with length -1 sends no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
	}

	/** A form input of group g answering the submit button. */
	private static JSONObject field(String type, int y, String identity, String text, String order) throws Exception {
		// Every field has the box x=20, width 280, height 40 at the given y, and the
		// requestFormData notification type. groupUid "g" is put on the annotation object, not in
		// params, so a later put("groupUid", ...) on the result moves the field to another group.
		return annotation(type, 20, y, 280, 40, new JSONObject().put("identity", identity).put("placeHolder", text)
				.put("formOrder", order).put("notificationType", "requestFormData").put("multiline", "0")
				.put("fontColor", "[255,255,255,1]").put("textAlign", "center")).put("groupUid", "g");
	}

	/**
	 * Unlike the fields, the submit keeps groupUid inside params, where the group test reads it
	 * back through getParams(). Its url needs the running server's port, so this helper is not
	 * static.
	 */
	private JSONObject submit(String method, String group) throws Exception {
		return annotation("SubmitAnnotationView", 60, 300, 200, 60, new JSONObject().put("placeHolder", "Send")
				.put("url", url()).put("method", method).put("groupUid", group)
				.put("notificationTypeToSend", "submitForm").put("immaginePulsante", "send.png"));
	}

	/**
	 * Text fields and labels both keep their EditText under R.id.now, and LabelAnnotationView fits
	 * the TextFieldAnnotationView bound.
	 */
	private static EditText input(TabletizeActivity reader, Class<? extends TextFieldAnnotationView> type) throws Exception {
		return (EditText) shown(reader, "p1", type).findViewById(R.id.now);
	}

	@Test
	public void submitPostsTheTypedFieldAndTheLabelOfItsGroupToItsUrl() throws Exception {
		// Writes send.png into the downloaded resources so the button's image loads and its
		// drawable is non-null.
		resource("send.png");
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "name", "", "1"))
				.put(field("LabelAnnotationView", 160, "city", "Rome", "2")).put(submit("POST", "g")));
		TabletizeActivity reader = Launcher.launch();
		EditText name = input(reader, TextFieldAnnotationView.class);
		EditText city = input(reader, LabelAnnotationView.class);
		assertEquals("Rome", city.getText().toString());
		// A label shows its placeholder but has no key listener, so it cannot be typed into.
		assertNull(city.getKeyListener());
		// textAlign "center" is checked as horizontal centring; the mask drops the vertical
		// gravity bits.
		assertEquals(Gravity.CENTER_HORIZONTAL, name.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		SubmitAnnotationView send = shown(reader, "p1", SubmitAnnotationView.class);
		assertNotNull(send.getButton().getDrawable());

		name.setText("Mary Ann");
		tap(reader, send);
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		assertEquals("POST", request[0]);
		// The body is form-encoded with the space as "+", and name (formOrder 1) comes before city
		// (formOrder 2).
		assertEquals("name=Mary+Ann&city=Rome", request[2]);
		Launcher.run(100);
		// fontColor [255,255,255,1] gives opaque white, 0xffffffff, once 100 ms have run.
		assertEquals(0xffffffff, name.getCurrentTextColor());
	}

	@Test
	public void submitSendsAGetWithTheFieldsOfItsGroupInTheirFormOrderAfterAnotherGroupsSubmit() throws Exception {
		// Group g holds colours (order 2) and name (order 1) with a GET submit. Group h holds mail
		// with a POST submit moved down to y=400.
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "colours", "black & white", "2"))
				.put(field("TextFieldAnnotationView", 160, "name", "Ann", "1")).put(submit("GET", "g"))
				.put(field("TextFieldAnnotationView", 220, "mail", "ann@example.com", "1").put("groupUid", "h"))
				.put(submit("POST", "h").put("y", 400)));
		TabletizeActivity reader = Launcher.launch();
		// Group h's submit is tapped first, so its request is expected first in the queue.
		for (String group : new String[] { "h", "g" }) {
			for (AnnotationView view : Launcher.annotations(reader)) {
				if (view instanceof SubmitAnnotationView && group.equals(view.getParams().get("groupUid"))) {
					tap(reader, view);
				}
			}
		}
		// Only group h's field is sent, and "@" is encoded as %40.
		assertEquals("mail=ann%40example.com", requests.poll(10, TimeUnit.SECONDS)[2]);
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		assertEquals("GET", request[0]);
		// With GET the fields go into the query: name (1) before colours (2), with "&" as %26 and
		// spaces as "+".
		assertEquals("/form?name=Ann&colours=black+%26+white", request[1]);
	}

	@Test
	public void submitSendsFormOrderTenAfterFormOrderTwo() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "name", "Ann", "10"))
				.put(field("TextFieldAnnotationView", 160, "city", "Rome", "2")).put(submit("GET", "g")));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", SubmitAnnotationView.class));
		// formOrder is sorted as a number: "10" comes after "2", which string order would reverse.
		assertEquals("/form?city=Rome&name=Ann", requests.poll(10, TimeUnit.SECONDS)[1]);
	}

	@Test
	public void anEmptyFieldShowsFillUpFieldsAndNothingIsSent() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "name", "", "1"))
				.put(field("LabelAnnotationView", 160, "city", "Rome", "2")).put(submit("POST", "g")));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", SubmitAnnotationView.class));
		assertEquals(reader.getString(R.string.fill_up_fields), ShadowToast.getTextOfLatestToast());
		// A one-second poll returning null shows that no request reached the server.
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aSubmitTheServerFailsTellsTheUser() throws Exception {
		// A second context on the same server answers every request with 500 and no body.
		server.createContext("/down", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		JSONObject send = submit("POST", "g");
		// Only this submit's url is changed, inside its params, so the field still comes from
		// field().
		send.getJSONObject("params").put("url", url().replace("/form", "/down"));
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "name", "Ann", "1")).put(send));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", SubmitAnnotationView.class));
		// The error toast can come after the tap returns, so the looper runs until its text
		// matches.
		Launcher.until(() -> reader.getString(R.string.error_send).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A listener button running the given operation, whose profile is the given JSON array. */
	private static JSONObject listener(String operation, JSONArray profile) throws Exception {
		// The operation name goes in params, while the profile array is stored as a JSON string
		// under datas.operationJson.
		return annotation("ListenerAnnotationView", 60, 300, 100, 60, new JSONObject().put("operation", operation))
				.put("datas", new JSONObject().put("operationJson", profile.toString()));
	}

	private static JSONObject range(int min, int max, String pageId) throws Exception {
		// Each profile entry pairs a minRange/maxRange score band with the id of the page to
		// scroll to.
		return new JSONObject().put("minRange", min).put("maxRange", max).put("scrollToId", pageId);
	}

	@Test
	public void loveMatchAsksThePageForTheTwoNamesAndOpensThePageOfTheirScore() throws Exception {
		// ROMEO and JULIET score 65
		Content.startPageAnnotations(new JSONArray().put(field("TextFieldAnnotationView", 100, "nameOne", "Romeo", "1"))
				.put(field("TextFieldAnnotationView", 160, "nameTwo", "Juliet", "2"))
				.put(listener("OperationLoveMatch", new JSONArray().put(range(0, 64, "p2")).put(range(65, 99, "p3")))));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ListenerAnnotationView.class).findViewById(R.id.controlbutton_image));
		// Position (1, 0), the first page of the second column, is where the reader shows p3, the
		// page for the 65–99 band.
		assertEquals(new Pair<Integer, Integer>(1, 0), waitForPage(reader, 1, 0));
	}

	@Test
	public void sendDatasOpensItsPageWithTheLetterAsPlaceholder() throws Exception {
		// The document is edited directly because the target page also needs an annotation: page 0
		// of column 0 gets the letter field and the listener, and page 0 of column 1 gets a label
		// with canReceiveParams.
		JSONObject doc = Content.document();
		JSONArray columns = doc.getJSONArray("columns");
		columns.getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("annotations", new JSONArray()
				.put(field("TextFieldAnnotationView", 100, "letterToSend", "K", "1"))
				.put(listener("OperationSendDatas", new JSONArray().put(new JSONObject().put("scrollToId", "p3")))));
		columns.getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("annotations", new JSONArray().put(
				annotation("LabelAnnotationView", 20, 100, 280, 40, new JSONObject().put("placeHolder", "?").put("canReceiveParams", 1))));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ListenerAnnotationView.class).findViewById(R.id.controlbutton_image));
		assertEquals(new Pair<Integer, Integer>(1, 0), waitForPage(reader, 1, 0));
		EditText letter = (EditText) shown(reader, "p3", LabelAnnotationView.class).findViewById(R.id.now);
		// The label on p3 now shows the letter typed on the start page in place of its "?"
		// placeholder.
		assertEquals("K", letter.getText().toString());
	}

	private static JSONArray names(String first, JSONObject listener) throws Exception {
		// The first field's params are replaced as a whole with identity, placeHolder, required
		// "1" and errorField. Its formOrder, font settings and notification type are dropped.
		return new JSONArray().put(field("TextFieldAnnotationView", 100, "nameOne", first, "1")
				.put("params", new JSONObject().put("identity", "nameOne").put("placeHolder", first).put("required", "1")
						.put("errorField", "Your name?")))
				.put(field("TextFieldAnnotationView", 160, "nameTwo", "Juliet", "2")).put(listener);
	}

	@Test
	public void anEmptyRequiredFieldShowsItsErrorAndTheOperationDoesNotRun() throws Exception {
		Content.startPageAnnotations(names("", listener("OperationLoveMatch", new JSONArray().put(range(0, 99, "p3")))));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ListenerAnnotationView.class).findViewById(R.id.controlbutton_image));
		// The empty required field's errorField text is the alert's message.
		assertEquals("Your name?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Launcher.run(500);
		// After 500 ms the reader is still on column 0, page 0, so no page was opened.
		assertEquals(new Pair<Integer, Integer>(0, 0), reader.getPageScroller().getCurrentPageIndex());
	}

	@Test
	public void anUnknownOperationRunsNothing() throws Exception {
		// The first name is filled, so the required check passes and only the unknown operation
		// name can keep the page from changing.
		Content.startPageAnnotations(names("Romeo", listener("OperationNone", new JSONArray().put(range(0, 99, "p3")))));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, shown(reader, "p1", ListenerAnnotationView.class).findViewById(R.id.controlbutton_image));
		Launcher.run(500);
		assertEquals(new Pair<Integer, Integer>(0, 0), reader.getPageScroller().getCurrentPageIndex());
	}
}
