/*
 * Shows a single wizard step as a web page. The page comes either from a language-specific asset
 * file or from a URL passed in the intent, with a progress bar that fades while the page loads.
 * The id and title extras set by FactorySequencerActivity decide whether the back button is kept
 * and which title string is shown. setVisibility supplies the fade animation used by the page
 * callbacks.
 */
package com.dalvato.activity_ex;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.Locale;

/**
 * Web view content 
 */
public class WebViewWizardActivity extends WizardActivity {

	private static final String TAG = WebViewWizardActivity.class.getSimpleName() + " - ";

	/** @hide 
	 * @internal */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view_wizard);

		Button buttonBack = (Button) findViewById(R.id.button_back);
		Intent _oIntent = getIntent();
		int id = _oIntent.getIntExtra("id", -1);
		// Step 0, or a missing id (-1), hides the back button; later steps hand it to mButtonPrev.
		if(id > 0) {
			this.mButtonPrev = buttonBack;
		}
		else {
			buttonBack.setVisibility(View.GONE);
		}
		
		// Get the extra activity title and set the activity title with it
		int iResTitle = _oIntent.getIntExtra("title", -1);
		// A title id of 0 (unresolved name) or a missing extra (-1) leaves the layout's own title.
		if( iResTitle > 0 )
		{
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(getString(iResTitle));
		}
		
		
		activeButtons();

		final ProgressBar progressBar = (ProgressBar) findViewById( R.id.progressbar);

		WebView webview;
		webview = (WebView) findViewById(R.id.webview);

		// The progress bar fades in when a page starts loading and fades out when it finishes.
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				setVisibility(progressBar, View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) 
			{
				setVisibility(progressBar, View.GONE);
			}

		});
		
		String lang = Locale.getDefault().getLanguage(); // get your country code

		// Code for getting the custom extra data
		String fileName = _oIntent.getStringExtra("file");
		
		// Try to find a url from extra data
		if ( fileName != null )
		{
			// Example: locale language "fr" and file "help.html" give "fr/help.html" under assets.
			fileName = lang +"/"+ fileName;
			AssetManager assetManager = getAssets();
			try
			{
				assetManager.open(fileName);
			} catch (IOException e) 
			{
				// If the language folder lacks the file, the English copy, "en/help.html", is used
				// instead.
				fileName = "en/" + _oIntent.getStringExtra("file");
			}

			if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "onCreate fileName=" + fileName);

			webview.loadUrl("file:///android_asset/"+ fileName);
		}
		else
		{
			// The URL is used only when no file extra is given.
			String url = _oIntent.getStringExtra("url");
			
			if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "onCreate url=" + url);
			
			webview.loadUrl(url);
		}

	}
	
	
	public static void setVisibility(View view, int visibility) 
	{
        // Animates only on a real change, so repeated page events don't replay the fade.
        if (view.getVisibility() != visibility) 
        {
        	Animation anim = null;
            // Hiding uses the platform fade_out, and showing uses fade_in; the animation starts
            // before the new visibility is applied.
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out);
            } else {
                anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            }

            view.startAnimation(anim);
            view.setVisibility(visibility);
        }
    }

}
