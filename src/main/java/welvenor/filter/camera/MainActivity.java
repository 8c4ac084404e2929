/*
 * Routes the launcher screen's button taps to settings, to the camera screen, or to the system
 * picker for photos or videos. Before API 33 (TIRAMISU), a media tap first requests
 * WRITE_EXTERNAL_STORAGE with RC_PHOTOS or RC_VIDEOS. onRequestPermissionsResult then creates the
 * media directory and opens the matching picker; from API 33 on, the picker opens at once. The
 * picker returns through onActivityResult with code 7 or 8, which sends the picked Uri to
 * ImageviewActivity or VideoActivity as the "uri" extra. onCreate also starts the ads SDK.
 */
package welvenor.filter.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import i1.g_2;
import i1.u_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.filter.MediaStorage;

public class MainActivity extends Activity {
	
	/**
	 * photos chooses between the image and video flow. The request code tells the permission
	 * callback which picker to open once storage access is granted.
	 */
	private void requestMediaPermission(boolean photos) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
			List<String> permissionsNeeded = new ArrayList<String>();
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (photos) {
				ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(
						new String[permissionsNeeded.size()]), RC_PHOTOS
				);
			} else {
				ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(
						new String[permissionsNeeded.size()]), RC_VIDEOS
				);
			}
		} else {
			// On API 33 and later no storage permission is requested here, so the picker opens
			// directly.
			pickMedia(photos);
		}
	}
	
	/**
	 * Codes 7 and 8 must match the checks in onActivityResult, or the picked item is dropped. The
	 * video picker accepts only mp4 and asks for local files only.
	 */
	private void pickMedia(boolean photos) {
		Intent intent = null;
		int id = 0;
		if (photos) {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			id = 7;
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/mp4");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			id = 8;
		}
		startActivityForResult(intent, id);
	}
	
	private void openCamera() {
		Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Camera, audio and, before API 33, storage are requested together under code 111. The camera
	 * screen opens only if every one of them is granted.
	 */
	public void requestCameraPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();
		permissionsNeeded.add(Manifest.permission.CAMERA);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		
		ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(
				new String[permissionsNeeded.size()]), 111
		);
		
	}
	
	// request codes for the media permissions
	private static final int RC_PHOTOS = 112;
	private static final int RC_VIDEOS = 113;
	
	// maps all of the buttons to a single handler
	public void buttonClicked(View view) {
		// Only the photos and videos branches reach requestMediaPermission; every other branch
		// returns first, and unknown ids do nothing.
		boolean photos = false;
		if (view.getId() == R.id.videos) {
			photos = false;
		} else if (view.getId() == R.id.photos) {
			photos = true;
		} else if (view.getId() == R.id.camera) {
			requestCameraPermissions();
			return;
		} else if(view.getId() == R.id.settings) {
			Intent intent = new Intent(getApplicationContext(), PrefsActivity.class);
			startActivity(intent);
			return;
		} else {
			return;
		}
		
		requestMediaPermission(photos);
		
	}
	
	// opens the editor for the picked photo or video
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent i;
		Uri selectedMedia;
		Class activity;
		// Cancelled picks and request codes other than 7 and 8 start nothing. The editors read the
		// Uri from the "uri" extra.
		if (resultCode == RESULT_OK) {
			if (requestCode == 7) {
				// image was picked, start the image editor
				selectedMedia = data.getData();
				activity = ImageviewActivity.class;
				i = new Intent(getApplicationContext(), activity);
			} else if (requestCode == 8) {
				// video was picked, start the video editor
				selectedMedia = data.getData();
				activity = VideoActivity.class;
				i = new Intent(this, activity);
			} else {
				return;
			}
			
			i.putExtra("uri", selectedMedia);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super runs only when the fragment back stack has entries or the chained call returns
		// false; otherwise the back press is consumed here.
		if (getFragmentManager().getBackStackEntryCount() > 0
				|| !u_2.f()
				.j(i1.b_2.k)
				.m(this)
				.p(this)
		) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.main);
		
		/* initialize ads and register the test devices */
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				List<String> testDevices = Arrays.asList(
						"87F7E016C9CE0D986D0845AA123538F7",
						"33317FC3D712A51C25CE4D00713B7AFC"
				);
				RequestConfiguration requestConfiguration
						= new RequestConfiguration.Builder()
						.setTestDeviceIds(testDevices)
						.build();
				MobileAds.setRequestConfiguration(requestConfiguration);
			}
		});

        g_2.b(this);

		// reads the first run flag
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		pref.getBoolean("first", true);
	}

	@Override
	public void onRequestPermissionsResult(int RC, String[] requested, int[] permissions) {
		// An empty result array skips all handling, including the default branch.
		if((permissions != null)&&(permissions.length != 0)) {
			// act on the permission results
			switch (RC) {
				case 111:
					if(permissions.length != 0) {
						// A single denial among the camera, audio and storage results stops the
						// camera from opening.
						for(int i : permissions) {
							if(i != PackageManager.PERMISSION_GRANTED) {
								return;
							}
						}
						// The media directory is created before any screen that writes into it is
						// opened.
						MediaStorage.ensureDirectory(this);
						openCamera();
					}
					break;
				case (RC_PHOTOS):
					// Only the first result is checked, because the media flows request just the
					// one storage permission.
					if (permissions[0] == PackageManager.PERMISSION_GRANTED) {
						MediaStorage.ensureDirectory(this);
						pickMedia(true);
					}
					break;
				case (RC_VIDEOS):
					if (permissions[0] == PackageManager.PERMISSION_GRANTED) {
						MediaStorage.ensureDirectory(this);
						pickMedia(false);
					}
					break;
				default:
					// Request codes not handled here go to the framework.
					super.onRequestPermissionsResult(RC, requested, permissions);
			}
		}
	}
}
