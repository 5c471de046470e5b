/*
 * Loads records for a table view from a Couchbase database on worker threads, and jumps to app
 * pages from scanned QR codes. loadData and pullToRefreshMethod both query by filter field and
 * value. They keep the raw records in mDataList and give the view CompleteObject rows converted by
 * TabletizeDatabaseManager, and pullToRefreshMethod first initializes the repository.
 * useObjectReceived takes a QR result and goToPage looks for it among the kept records, so
 * scanning can only lead anywhere after a query has succeeded.
 */
package com.jalvonex.tabletize.annotations.controllers;

import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.TableViewAnnotationView;
import com.jalvonex.tabletize.commons.GotoObject;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.ICouchBaseCallBack;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TableViewAnnotationController extends ATabAnnotationController {

	/**
	 * Written by worker threads after each successful query and read by goToPage. It is null until
	 * a query first succeeds.
	 */
	private ArrayList<CouchBaseServerData> mDataList;
	public static String GOTOID = "goToId";

	public TableViewAnnotationController(AnnotationView aview) {
		super(aview);

	}

	protected void updateView() {

	}

	@Override
	public boolean useObjectReceived(String action, Serializable object) {

		HashMap<String, String> pay = (HashMap<String, String>) object;
		if (pay.containsKey("QRCodeReaderResult")) {
			String code = pay.get("QRCodeReaderResult");
			// Returns true for any non-null code, even when no record matches it.
			if (code != null) {
				goToPage(code);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interMessage) {
		return false;
	}

	@Override
	public void loadData(Object data, String type) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				final TableViewAnnotationView view = (TableViewAnnotationView) getAnnotationView();
				// data must be a String map with dbType, dataSource and dbName. filterValue and
				// filterField are optional and passed on as they are.
				HashMap<String, String> dbMap = (HashMap<String, String>) data;
				// A null map ends the thread without calling the view at all, whereas a map
				// missing a required key delivers null.
				if (dbMap != null) {
					String dbType = dbMap.get("dbType");
					String dataSource = dbMap.get("dataSource");
					String dbName = dbMap.get("dbName");
					String filterValue = dbMap.get("filterValue");
					String filterField = dbMap.get("filterField");

					if ((dbType != null) && (dataSource != null)
							&& (dbName != null)) {

						ResultQueryCouchBase resultQuery = CouchBaseManager
								.getIstance(
										getAnnotationView().getContext()
												.getFilesDir(),
										getAnnotationView().getContext())
								.getObjectByValue(filterValue, filterField,
										dataSource, dbType, dbName, new ICouchBaseCallBack() {
											// a query made while replicating is asked again when it ends
											public void onReplicatorFinished() {
												// Running loadData again starts a new thread with
												// the same arguments.
												loadData(data, type);
											}
										});
						// A null or non-ok result does not call onDataLoaded and leaves mDataList
						// unchanged.
						if (resultQuery != null
								&& resultQuery.getState() == ResultQueryCouchBase.State.ok) {
							// kept for goToPage, which matches scanned QR codes against these rows
							mDataList = resultQuery.getQueryData();

							ArrayList<CompleteObject> inappProduct = TabletizeDatabaseManager
									.getInstance().getCompleteObject(
											resultQuery.getQueryData());
							view.onDataLoaded(inappProduct);

						}

					} else {
						view.onDataLoaded(null);
					}
				}
			}
		});

		t.start();

	}

	protected void downloadFeed(String dataSource) {

	}

	public void pullToRefreshMethod(final HashMap<String, String> dbConfig) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				final TableViewAnnotationView view = (TableViewAnnotationView) getAnnotationView();
				if (dbConfig != null) {
					String dbName = dbConfig.get("dbName");
					String dbType = dbConfig.get("dbType");
					String dbDatasource = dbConfig.get("dataSource");
					String dbSourceType = dbConfig.get("sourceType");
					String dbRoot = dbConfig.get("root");
					String dbId = dbConfig.get("id");
					String dbMap = dbConfig.get("map");
					String dbDefault = dbConfig.get("defaults");
					String dataSourceXml = dbConfig
							.get(TableViewAnnotationView.DATASOURCE_XML);

					String filterValue = dbConfig.get("filterValue");
					String filterField = dbConfig.get("filterField");

					if ((dbType != null) && (dbDatasource != null)
							&& (dbName != null)) {
						CouchBaseManager CBManager = CouchBaseManager
								.getIstance(
										getAnnotationView().getContext()
												.getFilesDir(),
										getAnnotationView().getContext());
						// sourceType must be present whenever the three required keys are, since
						// equals is called on it. "couch" initializes from the data source, and
						// "XML" initializes from the XML source with root, id, map and defaults.
						// Any other value queries the existing data as it is.
						if (dbSourceType.equals("couch")) {

							CBManager.initCouchBaseRepository(dbDatasource,
									dbType, dbName, true);
						} else if (dbSourceType.equals("XML")) {
							CBManager.initCouchBaseFromXmlRepository(dbRoot,
									dataSourceXml, dbType, dbName, dbId, dbMap,
									dbDefault, true);
						}
						// Prendo i dati 'filtrati' dal database per essere
						// visualizzati
						ResultQueryCouchBase resultQuery = CBManager
								.getObjectByValue(filterValue, filterField,
										dbDatasource, dbType, dbName, null);

						if (resultQuery != null
								&& resultQuery.getState() == ResultQueryCouchBase.State.ok) {
							mDataList = resultQuery.getQueryData();

							ArrayList<CompleteObject> inappProduct = TabletizeDatabaseManager
									.getInstance().getCompleteObject(
											resultQuery.getQueryData());
							view.onDataLoaded(inappProduct);

						}

					}

				}
			}
		});
		t.start();
	}

	private void goToPage(String code) {
		if (mDataList == null) {
			return;
		}
		// Scans for the first record whose qr_code equals the code. Setting i to the size stops
		// the loop, so with a match at index 1 of three records, index 2 is never checked.
		for (int i = 0; i < mDataList.size(); i++) {
			CouchBaseServerData single = mDataList.get(i);
			HashMap<String, Object> obj2 = single.getDataMap();
			if (obj2.containsKey("qr_code")) {
				String _qr_code = (String) obj2.get("qr_code");
				if (code.equals(_qr_code)) {
					// ok allora recupero la gotoPage e la eseguo
					HashMap<String, Object> payload = single.getPayload();
					GotoObject obj = new GotoObject();
					// The record's payload must hold pageId as a String.
					Object test = payload.get("pageId");
					obj.setPageId((String) test);

					// The annotation view's context must be a TabletizeActivity.
					goToInternalFunc(obj, (TabletizeActivity) getAnnotationView().getContext());
					i = mDataList.size();

				}
			}
		}
	}

	private void goToInternalFunc(GotoObject goToObject,
			ITabletizeInterface tabletizeActivity) {
		String pageId = null;
		Page pageModel = null;
		if (goToObject.getPageId() != null)
			pageId = goToObject.getPageId();

		if (pageId != null) {

			// Only a page ID that getPage resolves leads to navigation, and a null ID or unknown
			// page does nothing.
			pageModel = tabletizeActivity.getCurrentApplication().getPage(0,
					pageId);
		}
		if (pageModel != null) {
			try {
				tabletizeActivity.goToPage(pageModel, goToObject.getParams(),
						goToObject.getTransitionModel(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
