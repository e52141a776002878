/*
 * Works as one content provider that sends each insert, query, update, delete and getType call to
 * one of several database components, chosen by the first path segment of the URI. At creation it
 * reads the service configuration and builds the components, both those listed directly and those
 * supplied by provider components. It opens each one against a single shared CoreDatabaseHelper
 * and indexes it by provider id. The helper gets the component-to-configuration map, so its onOpen
 * can pass each component its own entry.
 */
package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoreDatabaseProvider extends ContentProvider {
	//--------------------------------------------------------------------------
	// attributes
	//--------------------------------------------------------------------------
	private static final String TAG = "CoreDatabaseProvider - ";

	/**
	 * Maps provider id to component. A later component with the same id replaces the earlier one
	 * here, although both stay in the helper's map because that map is keyed by the component
	 * object.
	 */
	private HashMap<String, IDatabaseComponent> mComponents;
	/**
	 * Stays null, as mComponents does, when the configuration lists no databases or gives no
	 * database name.
	 */
	private CoreDatabaseHelper mOpenHelper;

	//--------------------------------------------------------------------------
	// operations
	//--------------------------------------------------------------------------		
	@Override
	public boolean onCreate() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");

		final DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();

		//Get of current version component database
		final Map databasesVersions = new HashMap();
		parserConfig.loadAndParse(getContext().getResources());
		final List components = parserConfig.getDatabaseComponents();
		final List simpleComponents = parserConfig.getDatabases();

		// Nothing is set up unless at least one of the two lists is non-empty. onCreate still
		// returns true in every case, so the provider counts as loaded.
		if (((components != null) && !components.isEmpty())
				|| ((simpleComponents != null) && !simpleComponents.isEmpty())) {
			final String databaseName = parserConfig.getDatabaseName(); 
			if (!TextUtils.isEmpty(databaseName)) {
				mOpenHelper = new CoreDatabaseHelper(getContext(), databaseName);
				// The capacity is only a hint taken from the provider-component list; the map
				// grows as more ids arrive.
				mComponents = new HashMap((components != null) ? components.size() : 0);
				ServiceParserConfig.TDatabaseComponentClass dbinfo = null;
				if (simpleComponents != null) {
					// Directly listed databases are opened first, so for a duplicate id the
					// component from a provider component wins in mComponents.
					for (Iterator it = simpleComponents.iterator(); it.hasNext();) {
						dbinfo = (ServiceParserConfig.TDatabaseComponentClass)it.next();
						final IDatabaseComponent database = DeviceService.newDatabaseComponent(dbinfo._class);
						openContentProvider(databasesVersions, dbinfo, database);
					}
				}
				if (components != null) {
					for (Iterator it = components.iterator(); it.hasNext();) {
						dbinfo = (ServiceParserConfig.TDatabaseComponentClass)it.next();
						// A provider component may expose several database components, and each of
						// them is opened with the provider's own configuration entry.
						final IDatabaseProviderComponent provider = DeviceService.newDatabaseProviderComponent(dbinfo._class);
						if (provider != null) {
							final List databases = provider.getDatabaseComponents();
							if (databases != null) {
								for (Iterator it2 = databases.iterator(); it2.hasNext();) {
									final IDatabaseComponent database = (IDatabaseComponent)it2.next();
									openContentProvider(databasesVersions, dbinfo, database); 
								}
							} else
								Log.e("VODAFONEBACKUP", TAG + "onCreate, the component : " + dbinfo
										+ " have no IDatabaseComponent interface");
						} else
							Log.e("VODAFONEBACKUP", TAG + "onCreate, impossible to create the component : " + dbinfo);
					}
				}
				// The helper keeps a reference to this same map, so it sees exactly the entries
				// collected above.
				mOpenHelper.setComponents(databasesVersions);
			} else
				Log.e("VODAFONEBACKUP", TAG + "onCreate, no database name.");
		}
		return true;
	}

	/**
	 * Opens one database component against the shared helper and registers it twice: in the given
	 * map, keyed by the component object with its configuration entry, and in mComponents by
	 * provider id. A null component, as from a failed instantiation, is only logged.
	 */
	protected void openContentProvider(final Map a_ComponentsInfos
			, final ServiceParserConfig.TDatabaseComponentClass a_dbinfo, final IDatabaseComponent a_provider) {
		if (a_provider != null) {
			final String id = a_provider.getProviderId();
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate, new providerId = " + id);
			a_provider.open(getContext(), mOpenHelper);
			a_ComponentsInfos.put(a_provider, a_dbinfo);
			mComponents.put(id, a_provider);
		} else
			Log.e("VODAFONEBACKUP", TAG + "onCreate, impossible to create the component: " + a_dbinfo);
	}

	private String getFirstPathSegment(final Uri a_Uri) {
		final List<String> segments = a_Uri.getPathSegments();
		String result = null;
		if ((segments != null) && (segments.size() > 0)) {
			result = segments.get(0);
		}
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "getFirstPathSegment, return "+result);
		return result;
	}
	
	/**
	 * This is the routing pattern shared by delete, insert, query and update. A missing or unknown
	 * id is logged, as is any exception from the component, and the call then returns 0 or null
	 * instead of throwing.
	 */
	@Override
	public int delete(final Uri a_Uri, final String a_Where, final String[] a_WhereArgs) {
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "delete, uri = " + a_Uri + ", where = " + a_Where);
		String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			try {
				final IDatabaseComponent component = mComponents.get(providerId);
				if (component != null) {
					return component.delete(a_Uri, a_Where, a_WhereArgs);
				} else
					Log.e("VODAFONEBACKUP", TAG + "delete, unknown provider-id = " + providerId);
			} catch(Exception ex) {
				Log.e("VODAFONEBACKUP", TAG + "Exception delete ", ex);
			}
		} else
			Log.e("VODAFONEBACKUP", TAG + "delete, no provider-id");
		return 0;
	}

	@Override
	public String getType(final Uri a_Uri) {
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "getType, uri = " + a_Uri);
		String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// Unlike the other routes, this lookup and call sit outside any try block, so
			// exceptions from the component reach the caller.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				return component.getType(a_Uri);
			} else
				Log.e("VODAFONEBACKUP", TAG + "getType, unknown provider-id = " + providerId);
		} else
			Log.e("VODAFONEBACKUP", TAG + "getType, no provider-id");
		return null;
	}

	@Override
	public Uri insert(final Uri a_Uri, final ContentValues a_Contentvalues) {
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "insert, uri = " + a_Uri + ", value = " + a_Contentvalues);
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			try {
				final IDatabaseComponent component = mComponents.get(providerId);
				if (component != null) {
					return component.insert(a_Uri, a_Contentvalues);
				} else
					Log.e("VODAFONEBACKUP", TAG + "insert, unknown provider-id = " + providerId);
			} catch(Exception ex) {
				Log.e("VODAFONEBACKUP", TAG + "Exception insert ", ex);
			}
		} else
			Log.e("VODAFONEBACKUP", TAG + "insert, no provider-id");
		return null;
	}

	@Override
	public Cursor query(final Uri a_Uri, final String[] a_Projection, final String a_Selection, final String[] a_SelectionArgs, final String a_Sort) {
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "query, uri = " + a_Uri);
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			try {
				final IDatabaseComponent component = mComponents.get(providerId);
				if (component != null) {
					return component.query(a_Uri, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
				} else
					Log.e("VODAFONEBACKUP", TAG + "query, unknown provider-id = " + providerId);
			} catch(Exception ex) {
				Log.e("VODAFONEBACKUP", TAG + "Exception query ", ex);
			}
		} else
			Log.e("VODAFONEBACKUP", TAG + "query, no provider-id");
		return null;
	}

	@Override
	public int update(final Uri a_Uri, final ContentValues a_Values, final String a_Where, final String[] a_WhereArgs) {
		if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP", TAG + "update, uri = " + a_Uri + ", where = " + a_Where + ", value = " + a_Values);
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			try {
				final IDatabaseComponent component = mComponents.get(providerId);
				if (component != null) {
					return component.update(a_Uri, a_Values, a_Where, a_WhereArgs);
				} else
					Log.e("VODAFONEBACKUP", TAG + "update, unknown provider-id = " + providerId);
			} catch(Exception ex) {
				Log.e("VODAFONEBACKUP", TAG + "Exception update ", ex);
			}
		} else
			Log.e("VODAFONEBACKUP", TAG + "update, no provider-id");
		return 0;
	}
	
}
