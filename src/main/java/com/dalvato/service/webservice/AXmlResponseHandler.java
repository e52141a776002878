package com.dalvato.service.webservice;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

// Implementation de l'interface IWsResponseHandler lors de l'utilisation d'un retours XML
public abstract class AXmlResponseHandler extends AWsResponseHandler implements IXmlEvent {

	private static final String TAG = AXmlResponseHandler.class.getSimpleName() + " - "; //$NON-NLS-1$

	protected BXmlParser mXmlParser;

	/** Chaine de caractère courante utilisée par le parser XML */
	protected String mCurrent;

	@Override
	public void init() {
		// A fresh parser is created for each call, bound to this handler as the event sink.
		mXmlParser = new BXmlParser(this);
		mCurrent = null;
	}

	/**
	 * Anything before the XML declaration is dropped. Input with no "<?xml" at all is ignored
	 * without logging.
	 */
	public void handleInput(String aString) {
		if (!TextUtils.isEmpty(aString)) {
			// on ignore tout ce qui précède la déclaration XML
			int xmlIndex = aString.indexOf("<?xml");
			if (xmlIndex >= 0){
				String xmlToHandle = aString.substring(xmlIndex);
				if (!TextUtils.isEmpty(xmlToHandle)) {
				
					// Uses the platform default charset to turn the text back into bytes.
					InputStream wsInput = new ByteArrayInputStream(xmlToHandle.getBytes());
					handleInput(wsInput);
				} else {
					if(AppConfig.DEBUG) Log.e("VODAFONEBACKUP_SRV", TAG + "handleInput invalid parameter"); //$NON-NLS-1$
				}
			}
		} else {
			Log.e("VODAFONEBACKUP_SRV", TAG + "handleInput invalid parameter"); //$NON-NLS-1$
		}
	}

	/**
	 * Parse errors are only logged, so the handler keeps whatever state it had reached.
	 */
	public void handleInput(InputStream aInputStream) {
		try {
			mXmlParser.parseStream(aInputStream);
		} catch (XmlParserException e) {
			Log.e("VODAFONEBACKUP_SRV",TAG,e);
		}
	}
}
