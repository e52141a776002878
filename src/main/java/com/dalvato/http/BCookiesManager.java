package com.dalvato.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * This class implements the ICookiesManager interface. The
 * accepted client types are: DefaultHttpClient
 * 
 */
public class BCookiesManager implements ICookiesManager
{
	// ///////////////////
	// CONSTANT
	// ///////////////////
	private static final String TAG = "BCookiesManager - ";
	/**
	 * Keyed by cookie name only, so two cookies with the same name for different domains or paths
	 * cannot both be held; the last one put wins.
	 */
	HashMap<String, Cookie> _cookies = new HashMap<String, Cookie>();
	public static final String FILENAME_COOKIE_STORE = "cookiestore";

	// ///////////////////
	// PUBLIC METHOD
	// ///////////////////
	public boolean hasCookie(String a_CookieName) {
		boolean found = _cookies.get(a_CookieName) != null;
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "hasCookie " + a_CookieName + ": " + found);
		return found;
	}

	/**
	 * Removes <code>a_Name</code> cookie.
	 * 
	 * @param a_Name the name of the cookie to remove.
	 * @return <code>true</code> if the cookie was correctly removed, 
	 * <code>false</code> if it could not be found.
	 * @see com.dalvato.http.ICookiesManager#removeCookie(Context, java.lang.String)
	 */
	public boolean removeCookie(Context aContext, String a_Name) {
		boolean found = false;
		//Search the cookie
		if(_cookies.containsKey(a_Name)){
			found = true;
			_cookies.remove(a_Name);
		}
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "removeCookie "+a_Name+": " +
				(found ? "" : "not") + " found.");
		return found;
	}
	/**
	 * @see com.dalvato.http.ICookiesManager#removeAllCookies(Context, Object)
	 */
	public void removeAllCookies(Context aContext, Object aClient)
	{
		// Throws ClassCastException for any client type other than DefaultHttpClient. A null
		// client still clears the local cache.
		DefaultHttpClient client = (DefaultHttpClient) aClient;

		if (client != null)
		{
			// On applique à la session du client
			client.getCookieStore().clear();
		}
		//On applique aussi au cache local
		_cookies.clear();
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "all cookies removed");
	}

	/**
	 * Adds the cookie <code>a_Name</code> whose value is
	 * <code>a_Value</code> to the cache. It is only added to the client if
	 * {@link #setCookies(Context, Object)} is called later.
	 * 
	 * @param aUrl the url of the site of the cookie to be added
	 * @param a_Name the name of the cookie to be added
	 * @param a_Value the value of the cookie to be added
	 * @see com.dalvato.http.ICookiesManager#addCookie(Context, java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void addCookie(Context aContext, String aUrl, String a_Name, String a_Value)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "addCookie(): " + a_Name);
        
        // The domain comes from the URL host and the path is always "/". A URL with no host gives
        // a null domain.
        BasicClientCookie c = new BasicClientCookie(a_Name, a_Value);
        
        //On extrait le domaine à partir de l'uri
		String sDomain = Uri.parse(aUrl).getHost(); 
        
        c.setVersion(1);
        c.setDomain(sDomain);
        c.setPath("/");
        
        //the cookie is added to the cache
        _cookies.put(a_Name, c);
	}
	/**
	 * @see com.dalvato.http.ICookiesManager#setCookies(Context, Object)
	 */
	public void setCookies(Context aContext, Object aClient)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setCookies()");
		
		DefaultHttpClient client = (DefaultHttpClient) aClient;

		if (client != null)
		{
			// The client store is cleared first, so it ends up holding exactly the cached cookies,
			// and cookies set by the server since the last getCookies are dropped. A null client
			// is ignored.
			client.getCookieStore().clear();
			Iterator<Map.Entry<String, Cookie>> it = _cookies.entrySet().iterator();
			while (it.hasNext()) {
		        Map.Entry<String,Cookie> pairs = it.next();
		        Cookie c = pairs.getValue();
		        if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setCookies(); add " + 
		        		c.toString());
		        client.getCookieStore().addCookie(c);
			}
		}
	}
	/**
	 * Replaces the cached cookies with those of the client's cookie store.
	 */
	public void getCookies(Context aContext, Object aClient) {
		DefaultHttpClient client = (DefaultHttpClient) aClient;
		// The cache is cleared before the client is read. A null client therefore throws after the
		// cache is already empty.
		_cookies.clear();
		List<Cookie> cookies= client.getCookieStore().getCookies();
	    for (Cookie item: cookies ) {
	    	// Cookies from the store that share a name collapse to the last one listed.
	    	_cookies.put(item.getName(), item);
	    }
	}
	
	/**
	 * Serialize cookies into file
	 */
	public void serializeCookies(Context aContext) {
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "serializeCookies");
		ObjectOutputStream outStream = null;
		// With a null context nothing is written and no error is reported.
		if(aContext != null)
		{
	        ArrayList<SerializableCookie> sCookieList = new ArrayList<SerializableCookie>();
	        Iterator<Map.Entry<String, Cookie>> it = _cookies.entrySet().iterator();
			while (it.hasNext()) {
		        Map.Entry<String,Cookie> pairs = it.next();
		        Cookie c = pairs.getValue();
		        if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "serializing cookie: " + c);
		        sCookieList.add(new SerializableCookie(c));
			}
            try {
                // MODE_PRIVATE overwrites any earlier file, so the file always mirrors the current
                // cache, including an empty list when the cache is empty.
                outStream = new ObjectOutputStream(aContext.openFileOutput(FILENAME_COOKIE_STORE, Context.MODE_PRIVATE));
                outStream.writeObject(sCookieList);
                // Closing here flushes the data inside the try, so a write error is logged. The
                // second close in finally only matters when an earlier step threw.
                outStream.close();
            } catch (Exception e) {
                Log.e("VODAFONEBACKUP_SRV", TAG+"serialize", e);
            } finally {
            	try {
                    if (outStream != null) {
                    	outStream.close();
                    }
                } catch (IOException e) {
                    Log.e("VODAFONEBACKUP_SRV", TAG+"serialize", e);
                }
            }
		}
	}
	
	/**
	 * Deserialize cookies from file
	 */
	public void deserializeCookies(Context aContext) {
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "deserializeCookies");
		ObjectInputStream inStream = null;
		//Reads the file if exist
		if(aContext != null)
		{
	        try 
	        {
            	inStream = new ObjectInputStream(aContext.openFileInput(FILENAME_COOKIE_STORE));
	            ArrayList<SerializableCookie> sCookieList = (ArrayList<SerializableCookie>) inStream.readObject();
                inStream.close();
                for(SerializableCookie sCookie : sCookieList)
                {
                	Cookie cookie = sCookie.getCookie();
                	
                	//Checks the validity of the current cookie using Expiry Date
			  		if ((cookie.getExpiryDate()!=null) && (cookie.getExpiryDate().getTime() < System.currentTimeMillis()) )
			  		{
		        		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "cookie " + cookie.getName() + " expired");
			  		} else {
			        	if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "deserializing cookie: " + cookie);
			        	//The cookie is added to the cache
			        	_cookies.put(cookie.getName(), cookie);
	        		}
                }
	        } catch (FileNotFoundException fileNotFoundException) {
		    	if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "deserialize - file " + 
		    			FILENAME_COOKIE_STORE + " not found");
	        } catch (Exception e) {
	            Log.e("VODAFONEBACKUP_SRV", TAG+"deserialize", e);
	        } finally {
            	try {
	                if (inStream != null) {
	                	inStream.close();
	                }
	            } catch (IOException e) {
	                Log.e("VODAFONEBACKUP_SRV", TAG+"deserialize", e);
	            }
            }
		}
	}

	// ///////////////////
	// PRIVATE CLASS
	// ///////////////////
    /**
	 * Wraps a cookie to allow it to be serialized to/from files.
	 */
	private static class SerializableCookie implements Serializable {
        private static final long serialVersionUID = 1559103655681236818L;
        private Cookie mCookie;

        /**
         * Constructor
         * 
         * @param a_Cookie
         *            the cookie to wrap.
         */
        public SerializableCookie(Cookie a_Cookie) {
            mCookie = a_Cookie;
        }

        public Cookie getCookie() {
            return mCookie;
        }

        /**
         * Writes only the plain fields of the cookie, so the wrapper never depends on the cookie
         * class itself being Serializable. Attributes not listed here, such as ports, are lost on
         * a round trip.
         */
        private void writeObject(java.io.ObjectOutputStream out)
                throws IOException {
            // Serialize the cookie fields
            out.writeObject(mCookie.getName());
            out.writeObject(mCookie.getValue());
            out.writeInt(mCookie.getVersion());
            out.writeObject(mCookie.getDomain());
            out.writeObject(mCookie.getPath());
            out.writeObject(mCookie.getExpiryDate());
            out.writeObject(mCookie.getComment());
            out.writeBoolean(mCookie.isSecure());
        }

        /**
         * Reads fields in exactly the order writeObject writes them; name and value come first
         * because they feed the constructor. Any change to one method must be mirrored in the
         * other, and files written in the old layout will then fail to load.
         */
        private void readObject(java.io.ObjectInputStream a_In)
                throws ClassNotFoundException, IOException {
            // Deserialize the cookie fields
            BasicClientCookie cookie = new BasicClientCookie((String) a_In.readObject(), 
            		(String) a_In.readObject());
            cookie.setVersion(a_In.readInt());
            cookie.setDomain((String) a_In.readObject());
            cookie.setPath((String) a_In.readObject());
            cookie.setExpiryDate((Date) a_In.readObject());
            cookie.setComment((String) a_In.readObject());
            cookie.setSecure(a_In.readBoolean());

            // Set our cookie member variable
            mCookie = cookie;
        }
    }
}
