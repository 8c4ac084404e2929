/*
 * Shows the finished video edit: it loads a banner ad, preloads an interstitial, and displays the
 * thumbnail bitmap from the "thumb" extra. The video Uri comes from the "path" extra and is shared
 * by the play, share and delete buttons. On back, the interstitial is shown if it has loaded
 * before the screen closes.
 */
package welvenor.filter.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ResultActivity extends Activity {
	private AdView adView;
	InterstitialAd interstitialAd;

	/**
	 * interstitialAd stays null until loading succeeds and is reset to null on failure, so
	 * onBackPressed shows an ad only once one is ready.
	 */
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		InterstitialAd.load(
				this,getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						interstitialAd = null;
					}

					@Override
					public void onAdLoaded(InterstitialAd loadedAd) {
						setInterstitial(loadedAd);
					}

					public void setInterstitial(InterstitialAd loadedInterstitial) {
						interstitialAd = loadedInterstitial; // Set the ad so other methods can use it
					}
				}
		);
	}

	// video editing completed, show results to user
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		// A missing ad view or a failed load request is caught, so the rest of the screen still
		// sets up.
		try {
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		} catch (Exception e){
			e.printStackTrace();
		}

		loadInterstitial();
		Bundle bundle = getIntent().getExtras();
		// The "path" extra holds a parcelable Uri, not a file path string; a missing extra leaves
		// videoUri null.
		videoUri = bundle.getParcelable("path");
		Bitmap thumb = bundle.getParcelable("thumb");
		try {
			ImageView image = (ImageView) findViewById(R.id.play);
			image.setImageBitmap(thumb);
		} catch(Exception e) {
			e.printStackTrace();
			}
	}
	
	Uri videoUri;
	
	// share the video
	private void shareVideo(Uri path) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, path);
			share.setType("video/mp4");
			share.putExtra(Intent.EXTRA_SUBJECT, "A video");
			share.putExtra(Intent.EXTRA_TEXT,
					"Made by\n https://play.google.com/store/apps/details?id="
							+ getApplicationContext().getPackageName()
			);
			startActivity(Intent.createChooser(share, "share"));
		} catch (Exception e) {
			Toast.makeText(this, "An Unexpected error occured", Toast.LENGTH_SHORT).show();
		}
	}
	
	// maps all of the buttons to a single handler
	public void buttonClicked(View view) {
		Uri path = videoUri;
		// Each action catches its own errors, so a failed player launch or delete only prints a
		// stack trace.
		if (view.getId() == R.id.play) {
			Intent intent;
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "video/*");
				// The grant flags let the chosen player open the content Uri without holding
				// storage permission itself.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if (view.getId() == R.id.share) {
			shareVideo(path);
		} else if (view.getId() == R.id.delete) {
			try {
				// The toast appears whenever delete returns without throwing, even when no rows
				// were removed.
				getContentResolver().delete(videoUri, null, null);
				Toast.makeText(this, "file deleted", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The ad is shown and the activity still finishes right away, so the ad appears over the
		// screen behind it.
		if(interstitialAd!=null){
			interstitialAd.show(this);
		}
		super.onBackPressed();
	}
}
