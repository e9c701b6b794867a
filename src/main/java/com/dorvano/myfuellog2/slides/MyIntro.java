/*
 * Runs the first-launch introduction as an AppIntro2 pager of five slides: welcome, location
 * permission, menu, import of old data, and a final choice. Forward movement is gated by shared
 * state. The static situazionePermission must be non-negative to stay on page 2, and the stored
 * int "sceltoImport" must be non-zero to stay on page 4; otherwise onSlideChanged steps back one
 * page. The permission slide drives this through puoPassare and skippaSlide. Finishing via Done or
 * finePresentazione clears "firstStart" and restarts MainActivity as a new task.
 */
package com.dorvano.myfuellog2.slides;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.AppIntro2;

import java.io.File;

public class MyIntro extends AppIntro2 {

	private SlideImportOld slideImportOld ;
	/**
	 * The value is -1 until the permission step is settled, 0 after puoPassare or a write-storage
	 * result, and 1 after a location result. Because it is static and never reset in onCreate, a
	 * later run of the intro in the same process keeps the old value.
	 */
	public static int situazionePermission = -1 ;
	/**
	 * Request codes let onRequestPermissionsResult tell which request a result answers.
	 * SampleSlidePerm uses REQUEST_LOCATION, and richiediBackground uses REQUEST_LOCATION_R.
	 */
	public static final int REQUEST_WRITE_STORAGE = 112 ;
	public static final int REQUEST_LOCATION = 113 ;
	public static final int REQUEST_LOCATION_R = 114 ;

	/**
	 * While this is true, both Done and finePresentazione show a "please choose" toast instead of
	 * finishing.
	 */
	private boolean noPremiDone = false ;


	/**
	 * Activity results with this code are forwarded to the import slide in onActivityResult.
	 */
	public static final int RESOLVE_CONNECTION_REQUEST_CODE=13345;
    // variabili preferenze
    private SharedPreferences variePreferenze;
	
	/**
	 * Back is swallowed, so the intro cannot be left with the back button.
	 */
	@Override
	public void onBackPressed() {
		
		// niente
		
	}
	
    /**
     * This writes the library's own skipButtonEnabled field as well as the button state; onCreate
     * uses it to hide skip.
     */
    public void showSkipButton(boolean showSkipButton) {
        this.skipButtonEnabled = showSkipButton;
        setButtonState(skipButton, showSkipButton);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// prendo preferenze
		Context context = getBaseContext();
		// These preferences hold "firstStart", "sceltoImport" and "LOCATION_BACKGROUND".
		variePreferenze = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Slide1
		SampleSlideBlack sample1 = SampleSlideBlack.newInstance(R.layout.slide_myfuellog2);
		sample1.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
		// The order of addSlide calls fixes page indexes 0 to 4. The gates in onSlideChanged test
		// indexes 2 and 4, so reordering slides moves the gates.
		addSlide(sample1); // Ensure your slide implements ISlideBackgroundColorHolder
		
		// Slide2
        SampleSlidePerm samplePerm = SampleSlidePerm.newInstance(R.layout.slide_request_permission);
        samplePerm.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_grey_800));
        addSlide(samplePerm);

        // SlideMenu
        SampleSlideMenu slideMenu = SampleSlideMenu.newInstance(R.layout.slide_menu);
        slideMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.indigo_400));
        addSlide(slideMenu);

		// Slide Import
		slideImportOld = new SlideImportOld() ;
		slideImportOld.setBackgroundColor(ContextCompat.getColor(this, R.color.teal_600));
		addSlide(slideImportOld);
		
		// Slide Choose
		addSlide(new SlideChoose());

    	showStatusBar(false);
    	setColorTransitionsEnabled(true);
        showSkipButton(false);
    	setNavBarColor(R.color.black); 
    	
    	
    	MyApplication.mettiHelp();
		
	}	

    public void skippaSlide() {

    	// This advances one page with no check, unlike nextSlide.
    	int pagina = pager.getCurrentItem() ;
    	pager.setCurrentItem(pagina + 1) ;
    	
    }

    public void precSlide() {

    	int pagina = pager.getCurrentItem() ;
    	if (pagina > 0)
    		pager.setCurrentItem(pagina - 1) ;

    }

    /**
     * This advances only when past page 0. From page 1, the permission slide, it moves to 2; on
     * page 0 it does nothing.
     */
    public void nextSlide() {

    	int pagina = pager.getCurrentItem() ;
    	if (pagina > 0)
    		pager.setCurrentItem(pagina + 1) ;

    }

    public void puoPassare(){
    	
    	// Setting 0 satisfies the page-2 gate, since that gate only rejects negative values.
    	situazionePermission = 0 ;
    	
    }

    public void finePresentazione(View v) {

    	fine();

    }

    @Override
    public void onDonePressed(Fragment f){

    	if (noPremiDone) {

    		Toast.makeText(this, getString(R.string.please_choose), Toast.LENGTH_SHORT).show();

	    } else {

			super.onDonePressed(f) ;
			fine() ;

	    }
    }

    public void noDoneButton() {

    	noPremiDone = true ;

    }

    public void siDoneButton() {

    	noPremiDone = false ;

    }

    private void fine() {

    	// This repeats the check in onDonePressed because finePresentazione reaches here directly.
    	if (noPremiDone) {

			Toast.makeText(this, getString(R.string.please_choose), Toast.LENGTH_SHORT).show();

		} else {

    		// Failures here are printed and ignored, so the preference write and navigation below
    		// still run. getExternalFilesDir can return null when storage is unavailable; toString
    		// then throws inside this try.
    		try {

	            /* Get File */
				File file = new File (getExternalFilesDir(null).toString());

				/* create directory on storage if directory does not exits */
				if (!file.exists()) {
					file.mkdirs();
				}

				TabAdapter.createNoMedia();



			} catch (Exception e) {
				e.printStackTrace();
			}

            SharedPreferences.Editor editor = variePreferenze.edit();

            editor.putBoolean("firstStart", false);
            editor.apply();

    		Intent intent = new Intent(this, MainActivity.class);
    	    // Clearing the task removes this activity too, so back from MainActivity does not
    	    // return to the intro.
    	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	    startActivity(intent);

		}

    }
    
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    	super.onSlideChanged(oldFragment, newFragment);

    	getPager().getId();

    	System.out.println("richiesto per sit per " + situazionePermission);

    	// se slide prec è req perm, si passa solo se accordato
    	if ((pager.getCurrentItem()) == 2) {
    		
    		// Example: swiping from the permission slide (1) to the menu (2) while the value is
    		// still -1 calls precSlide and lands back on 1.
    		if (situazionePermission < 0) {  // ovvero non ancora concesso
    			
    			precSlide();
    			
    		}
    		
    		
    	}

    	// slide di scelta: si passa solo dopo aver scelto l'import
		if ((pager.getCurrentItem()) == 4) {

			// A missing key reads as 0, so page 4 sends the user back to page 3 until a choice is
			// stored.
			if (variePreferenze.getInt("sceltoImport", 0) == 0) {  // ovvero non ancora scelto

				precSlide();

			}


		}


    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    	String permessoGps ;
    	// This becomes true when the background-location dialog is shown. That dialog's buttons
    	// then advance the pager, so this method must not.
    	boolean mostrato = false ;

		// On API 29 and above, the permission checked is background location; below 29 it is fine
		// location.
		if (Build.VERSION.SDK_INT >= 29) {
		   	// Only ask for this permission on Android 10 or higher
			permessoGps = Manifest.permission.ACCESS_BACKGROUND_LOCATION ;
		} else {
			permessoGps = Manifest.permission.ACCESS_FINE_LOCATION ;
		}

    	System.out.println("richiesto per app " + requestCode);
    	
    	
    	switch (requestCode) {
	    	// No break: a write-storage result also runs the location case, so it ends with
	    	// situazionePermission = 1 and a single advance of the pager.
	    	case REQUEST_WRITE_STORAGE: {
	    		situazionePermission = 0 ;
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (ContextCompat.checkSelfPermission(this, permessoGps) != PackageManager.PERMISSION_GRANTED) {
							richiediBackground(permessoGps);
							mostrato = true ;
						}
					}
				}
				// prosegue nel caso successivo
		    }

            case REQUEST_LOCATION: {
                situazionePermission = 1 ;
				// The !mostrato check stops the dialog from being shown a second time when falling
				// through from the write-storage case.
				if (!mostrato && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED  ) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (ContextCompat.checkSelfPermission(this, permessoGps) != PackageManager.PERMISSION_GRANTED) {
							richiediBackground(permessoGps);
							mostrato = true ;
						}
					}
				}

                // Example: a fine-location result on page 1 sets the value to 1, then moves to
                // page 2, and the gate lets it stay.
                if (!mostrato)
                	nextSlide();
				// prosegue nel caso successivo
			}
			case REQUEST_LOCATION_R: {

				// A REQUEST_LOCATION_R result sets 1 whether or not it was granted.
				situazionePermission = 1 ;

				break ;

		     }
			default:
				break ;
    	}
    }

	// per background access
	private void richiediBackground(String permessoGps) {

		// The dialog is not cancelable and does not auto-dismiss, so only its two buttons close
		// it, and each dismisses explicitly.
		new MaterialDialog.Builder(this)
				.title(getString(R.string.alert_update_location_settings_title))
				.content(R.string.alert_location_permission_text_ver7_all)
				.contentColorRes(R.color.accent_color)
				.icon(ContextCompat.getDrawable(this, R.drawable.ic_parking))
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

						// chiediamo permessi
						ActivityCompat.requestPermissions(MyIntro.this,
								new String[]{permessoGps},
								REQUEST_LOCATION_R);

						materialDialog.dismiss();

						// The pager moves on right after the request, without waiting for its
						// result; that result later only sets situazionePermission.
						nextSlide() ;

					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

						// Refusing stores "LOCATION_BACKGROUND" as false and still advances.
						variePreferenze.edit().putBoolean("LOCATION_BACKGROUND", false).apply();

						materialDialog.dismiss();

						nextSlide() ;

					}
				})
				.show();
	}


		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			

			// The result is passed to the import slide before the library's handling; a null slide
			// is skipped.
			if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {

				if (slideImportOld != null)
					slideImportOld.onActivityResult(requestCode, resultCode, intent);

			}
			super.onActivityResult(requestCode, resultCode, intent);
			
		}

		@Override
		protected void onResume() {

	    	super.onResume();
	    	
	    	// The DBAdapter singleton is opened on every resume, not only on creation.
	    	DBAdapter.getInstance().open() ;
	    	

		}

}
