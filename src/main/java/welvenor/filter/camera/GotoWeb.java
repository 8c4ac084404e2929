/*
 * Shows the page given in the url extra in an embedded WebView, titled by the optional title
 * extra, and keeps followed links in that same view.
 */
package welvenor.filter.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GotoWeb extends Activity{


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goto_web);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        if(title != null) {
        	this.setTitle(title);
        }
        // webview
        WebView browser = (WebView) findViewById(R.id.webview);
        //  Don't open links in external browser
        browser.setWebViewClient(new WebViewClient() {
        	  @Override
        	  public boolean shouldOverrideUrlLoading(WebView view,
        			  String url) {
        		  // Loading the link in this view and returning true tells WebView the navigation
        		  // is handled here.
        		  view.loadUrl(url);
        		  return true;
        	  }
        });

        browser.loadUrl(url);
    }
}
