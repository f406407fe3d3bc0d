/*
 * Shows the solution in a WebView. If no directory is set, it first points SolveFile at the app's
 * files directory, and it clears the WebView cache before loading.
 */
package ru.k66.zrlc;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ViewSolve extends Activity {
    private WebView wv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        wv = (WebView)findViewById(R.id.webView1);
        wv.clearCache(true);
        if(SolveFile.Directory == null)
        	SolveFile.SetDir(getFilesDir().getAbsolutePath());
        wv.loadUrl(SolveFile.GetURL());
    }
}
