/*
 * Base controller for an AppCompatActivity's UI, with public methods that mirror activity
 * lifecycle, menu and key callbacks; subclasses supply services, background setup and crash
 * display. The expected order is init, then setUIContainer to attach the content frame, action bar
 * and navigation menu, then appResume. appResume calls createUI on first resume or when the
 * service is unavailable. createUI installs this object as the default uncaught exception handler
 * and runs asyncInit on a new thread. Menu events go to the navigation menu first and then to the
 * current scene, which starts as a splash scene. Crashes are summarized, optionally saved to
 * shared preferences and passed on to the previous handler.
 */
package com.caldalio.umabase.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.navmenu.NavMenuController;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.scenes.SplashScene;
import com.caldalio.umabase.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public abstract class UIController implements DialogInterface.OnKeyListener,Thread.UncaughtExceptionHandler
{
	/**
	 * The handler that was installed before createUI. Crashes are passed on to it, and appDestroy
	 * restores it.
	 */
	protected Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	
	private FrameLayout frameLayout;
	private AppCompatActivity mainActivity;
	protected Context context;
	private InputMethodManager inputMethodManager;
	protected NavMenuController navMenuController;
	private ActionBar actionBar;
	/**
	 * Set by the first uncaught exception and never cleared. After that, later crashes only reach
	 * the previous handler, and at most one of them does.
	 */
	protected boolean processingUncaughtError=false;
	protected boolean processingUncaughtErrorInErrorHandler=false;
	
	protected final Object lock=new Object();

	protected boolean runningInForeground=false;

	/**
	 * Set by appResume before createUI, so the UI is built once unless the service becomes
	 * unavailable.
	 */
	protected boolean uiCreated=false;

	protected Scene currentScene;

	/**
	 * The bundle from init, handed to the first createUI and then dropped.
	 */
	private Bundle savedInstanceState;
	
	public void init(AppCompatActivity activity,Bundle savedInstanceState)
	{
		// Must run before any method that uses context or mainActivity. startServices is called
		// last, after the fields are set.
		this.context=activity;
		this.mainActivity=activity;
		this.savedInstanceState=savedInstanceState;
		this.inputMethodManager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.startServices();
	}
	
	protected abstract void startServices();

	public void createUI(final Bundle savedAppState)
	{
		// Skips saving when this controller is already the default handler, so a repeated createUI
		// keeps the original handler instead of storing itself.
		if(Thread.getDefaultUncaughtExceptionHandler()!=this)
		{
			defaultUncaughtExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
		}
		
		Thread.setDefaultUncaughtExceptionHandler(this);

		// asyncInit runs on a plain background thread, so view changes made from it need
		// runOnUIThread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				asyncInit(savedAppState);
			}
		}).start();
	}

	public void saveUIState(Bundle outState)
	{	
	}
	
	protected abstract void asyncInit(Bundle savedState);
	
	public void appRestart()
	{
	}
	
	public void appStart()
	{	
	}

	public void appResume()
	{
		this.runningInForeground=true;

		// A UI that is already built is rebuilt only when __isServiceAvailable reports false. The
		// saved bundle is nulled so a rebuild starts without it.
		if(!this.uiCreated || !this.__isServiceAvailable())
		{
			this.uiCreated=true;
			this.createUI(this.savedInstanceState);
			this.savedInstanceState=null;
		}
	}

	public void appPause()
	{
		this.runningInForeground=false;
	}

	public void appStop()
	{	
	}

	public void appDestroy()
	{
		// Restores the saved handler only if no other code has replaced this one since.
		if(Thread.getDefaultUncaughtExceptionHandler()==this)
		{
			Thread.setDefaultUncaughtExceptionHandler(this.defaultUncaughtExceptionHandler);
		}
	}

	public void appConfigurationChanged(Configuration newConfig) 
	{
		if(this.navMenuController!=null)
		{
			this.navMenuController.onConfigurationChanged(newConfig);
		}
	}

	protected abstract void appCloseDueToACrash();

	public void setUIContainer(FrameLayout frameLayout,ActionBar ab,NavMenuController navController) {
		this.frameLayout = frameLayout;
		this.actionBar=ab;
		this.navMenuController=navController;
		// ab must be non-null. The later action bar and keyboard helpers rely on the fields set
		// here.
		ab.setDisplayShowTitleEnabled(true);
		//the first scene initially to show is the splash
		this.currentScene=new SplashScene(this);
	}
	
	/**
	 * Establece la vista
	 */
	public void setView(View view)
	{
		// A null view just clears the frame; a non-null view is added to fill the frame in both
		// directions.
		if(this.frameLayout!=null)
		{
			this.frameLayout.removeAllViews();
			if(view!=null)
			{
				this.frameLayout.addView(view, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			}
		}
		else
		{
			Debug.w("Frame Layout is null, add view action ignored!");
		}
	}
	
	/**
	 * Remueve la vista visible
	 */
	public void removeView()
	{
		if(this.frameLayout!=null)
		{
			// Fade out the visible view before removing it
			final View visibleView=this.frameLayout.getChildAt(0);
			if(visibleView!=null)
			{
				// The fade is started on the first child before all children are removed, and only
				// on API 14 and up.
				if(Build.VERSION.SDK_INT >=14)
				{
					Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out );
					visibleView.startAnimation(anim);
				}
			}
			this.frameLayout.removeAllViews();
		}
		else
		{
			Debug.w("Frame Layout is null, remove view action ignored!");
		}
	}
	
	/**
	 * Infla una vista
	 */
	public View inflateView(int res)
	{
		View ret=null;
		if(this.context!=null)
		{
			LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the result is detached. Returns null before init sets
			// the context.
			ret=inflater.inflate(res, null);
		}
		return ret;
	}
	/**
	 * Carga el layout indicado
	 */
	public View inflateView(int id,ViewGroup root,boolean attachToRoot)
	{
		View ret=null;
		if(this.context!=null)
		{
			LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ret=inflater.inflate(id, root,attachToRoot);
			// When attached, inflate returns root itself, so the new view is taken as root's last
			// child. For example, a root with two children gets a third at index 2, and that view
			// is returned.
			if(root!=null && attachToRoot)
			{
				ret=root.getChildAt(root.getChildCount()-1);//get the last view
			}
		}
		return ret;
	}
	
	/**
	 * Establece el titulo de la accionbar
	 */
	protected void setTitle(String s)
	{
		// actionBar stays null until setUIContainer runs.
		this.actionBar.setTitle(s);
	}
	
	/**
	 * Inicia una actividad para obtener resultado
	 */
	protected void startActivityForResult(Intent intent,int requestCode)
	{
        this.mainActivity.startActivityForResult(intent, requestCode);
	}
	/**
	 * Inicia una actividad
	 */
	protected void startActivity(Intent intent)
	{
        this.mainActivity.startActivity(intent);
	}
	
	public Activity getActivity()
	{
		return this.mainActivity;
	}
	
	/**
	 * Muestra un toast
	 */
	public void showToast(String msg,boolean longTime)
	{
		Toast.makeText(this.context, msg, (longTime==true)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Muestra un toast
	 */
	public void showToast(int resid,boolean longTime)
	{
		this.showToast(this.context.getString(resid), longTime);
	}
	
	/**
	 * Obtiene el contexto
	 */
	public Context getContext()
	{
		return this.context;
	}	
	
	/**
	 * Envia el runnable a la UI para ser ejecutado
	 */
	public void runOnUIThread(Runnable runnable)
	{
		this.mainActivity.runOnUiThread(runnable);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * Inicia la activity de reconocimiento de voz
	 * @param webSearch true for the web search language model, false for free form
	 */
	protected void startVoiceRecognitionActivity(boolean webSearch,String prompt,int requestCode)
	{
		// The recognizer's result comes back through onActivityResult with requestCode.
		// isThereAnyReceiverForIntent can check first whether any activity handles this action.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(
				RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				(webSearch==true)?RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH:RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
		this.startActivityForResult(intent, requestCode);
	}
	
	public boolean isThereAnyReceiverForIntent(Intent intent)
	{
		boolean ret=false;
		PackageManager pm=this.context.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
		// ones an implicit startActivity can reach.
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY );
		ret  = apps!=null && apps.size()>0;
		return ret;
	}
	
	/**
	 * Ensure the service is present and is ready
	 * @return false if is not possible to start/resume the service
	 */
	protected abstract boolean __ensureServiceReady();
	protected abstract boolean __isServiceAvailable();
	
	//--------------------------------------------------------
	//RESOURCES
	//--------------------------------------------------------
	
    public String readRawText(int resource,String charset)
    {
    	String ret=null;
        // creating StringBuilder object
        StringBuilder stringBuilder = new StringBuilder(256);
         
        // Returns null when the resource stream is null or reading throws, because ret is set only
        // after the whole text has been read. Failures while closing are swallowed and ret is
        // kept.
        try 
        {
        	InputStream inputStream=null;
        	InputStreamReader inputStreamReader=null;
        	try
        	{
	            // get the input stream from the resource file
	            inputStream = this.getContext().getResources().openRawResource(resource);
	             
	            // if the input stream is null, simply return null
	            if(inputStream != null)
	            {                   
	                // create new InputStreamReader object with the inputStream object
	                inputStreamReader = new InputStreamReader(inputStream, charset);     
	                // creating char array of max size 64
	                char[] charBuffer = new char[64];
	                int bytesRead = -1;
	 
	                // Reads 64 chars at a time. read returns -1 at the end of input, which ends
	                // the loop.
	                do{
	                	 // reading data into char array via the inputStreamReader object
	                     bytesRead = inputStreamReader.read(charBuffer);  
	                     if(bytesRead > 0)  
	                     {
	                         // converting chars to string and appending to stringBuilder
	                         stringBuilder.append(charBuffer, 0, bytesRead);
	                     }
	                }while(bytesRead > 0);
	                ret=stringBuilder.toString();
	            }                   
            }
        	catch(Exception e)
        	{
        		Debug.e("Error leyendo texto de recusrso externo",e);
        	}
        	finally
        	{
	            // if inputStreamReader is present, close it
	            if(inputStreamReader != null){
	                // Closing the reader also closes its underlying stream, so the stream is
	                // closed directly only when no reader was created.
	                inputStreamReader.close();
	            }
	            // if inputStream is present, close it
	            else if(inputStream != null){
	                inputStream.close();
	            }  
        	}
        } 
        catch(IOException e)
        {
        	// close failures are ignored
        }
         
        return ret;        
    }

	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// A crash raised while handling an earlier one, for example inside appCloseDueToACrash or
		// the previous handler, goes straight to the previous handler, and only the first such
		// crash does.
		if(this.processingUncaughtError)
		{
			//This still occurs when processing another crash
			if(this.defaultUncaughtExceptionHandler!=null && !this.processingUncaughtErrorInErrorHandler)
			{
				//flag it first so the default handler is only called once
				this.processingUncaughtErrorInErrorHandler=true;
				this.defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		}
		else
		{
			//REAL EXCEPTION
			this.processingUncaughtError=true;
			// A null throwable is ignored entirely: the app is not closed and the previous handler
			// is not called.
			if(ex!=null)
			{
				//modify the stack
				String errorMsg=ex.getMessage();
				String model=Build.MODEL;
				String manufacturer=Build.MANUFACTURER;
				int sdk=Build.VERSION.SDK_INT;
				int appVersion=Debug.getAppVersionCode(this.context, -1);
				StringBuilder sb=new StringBuilder(256);
				// The summary reads like UNEXPECTED ERROR: MODEL[maker-model] OS_VERSION[23]
				// APP_VERSION[5] TYPE[java.lang.IllegalStateException] ERROR[message].
				sb.append("UNEXPECTED ERROR: ");
				sb.append("MODEL[");
				if(manufacturer!=null)
				{
					sb.append(manufacturer);
					sb.append('-');
				}
				if(model!=null)
				{
					sb.append(model);
				}
				sb.append("] ");
				sb.append("OS_VERSION[");
				sb.append(sdk);
				sb.append("] ");
				sb.append("APP_VERSION[");
				sb.append(appVersion);
				sb.append("] ");
				sb.append("TYPE[");
				sb.append(ex.getClass().getName());
				sb.append("] ");
				sb.append("ERROR[");
				if(errorMsg!=null)
				{
					sb.append(errorMsg);
				}
				sb.append("]");
				
				StackTraceElement[] newStack=ex.getStackTrace();
				if(newStack==null)
				{
					newStack=new StackTraceElement[0];
				}
				// Cause frames are merged into this one stack because the replacement Throwable
				// built next has no cause of its own.
				if(ex.getCause()!=null)
				{
					newStack=_fillStackTrace(ex, newStack, 4);
				}
				// The original exception is replaced by a plain Throwable. Its message is the
				// summary, and its stack holds the original frames plus those of up to four
				// causes.
				ex=new Throwable(sb.toString());
				//new stack
				ex.setStackTrace(newStack);
				
				// Crash text is printed and saved only when Debug.showCrashes allows it.
				// appCloseDueToACrash and the previous handler run either way.
				if(Debug.showCrashes())
				{
					ex.printStackTrace();
					//keep the report so it can be read on the next launch
					this._saveCrash(this._formatError(sb, ex));
				}
				
				this.appCloseDueToACrash();
				
				if(this.defaultUncaughtExceptionHandler!=null)
				{
					this.defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		}
	}
	
	/**
	 * Formats an error
	 */
	private String _formatError(StringBuilder sb,Throwable ex)
	{
		// Appends to the same builder that already holds the summary. The saved text is therefore
		// the summary, then the wrapper's toString (which repeats the summary after
		// java.lang.Throwable:), then one tab-indented at line per frame. Causes are appended
		// recursively after Caused by:.
		sb.append(ex.toString());
		sb.append("\n");
		StackTraceElement[] e=ex.getStackTrace();
		if(e!=null)
		{
			for(int a=0;a<e.length;a++)
			{
				sb.append("\tat ");
				sb.append(e[a].toString());
				sb.append("\n");
			}
		}
		Throwable cause=ex.getCause();
		if(cause!=null)
		{
			sb.append("Caused by: ");
			_formatError(sb, cause);
		}
		return sb.toString();
	}
	
	public void _finishApp()
	{
		this.mainActivity.finish();
	}
	
	protected void _saveCrash(String error)
	{
		// Overwrites the single error key, so only the most recent crash is kept.
		this._getCrashPrefs().edit().putString("error", error).apply();
	}
	
	protected SharedPreferences _getCrashPrefs()
	{
		return this.context.getSharedPreferences("crashlog", Context.MODE_PRIVATE);
	}
	
	protected String _getLastLaunchCrash()
	{
		// Returns null when no crash has been saved, or after _clearLastCrashError.
		return this._getCrashPrefs().getString("error", null);
	}
	
	protected abstract void _showCrash(String error);
	
	protected void _clearLastCrashError()
	{
		// Clears every key in the crashlog preferences, not just error.
		this._getCrashPrefs().edit().clear().apply();
	}
	
	private StackTraceElement[] _fillStackTrace(final Throwable ex,StackTraceElement[] newStack,final int maxLevels)
	{
		// For each cause, appends a marker frame named Caused by with the cause's class and
		// message, then the cause's own frames. Example: 10 own frames and a cause with 5 give
		// 10+1+5=16 elements. Recursion passes maxLevels-1, so starting from 4 adds at most four
		// causes.
		Throwable cause = ex.getCause();
		if(cause!=null && maxLevels>0)
		{
			final StackTraceElement[] causeTrace=cause.getStackTrace();
			if(causeTrace!=null)
			{
				StackTraceElement[] newStack2=new StackTraceElement[newStack.length+1+causeTrace.length];
				System.arraycopy(newStack, 0, newStack2, 0, newStack.length);
				newStack2[newStack.length]=new StackTraceElement("Caused by",cause.getClass().getName()+" Error:"+cause.getMessage(), null, -1);
				System.arraycopy(causeTrace, 0, newStack2, newStack.length+1, causeTrace.length);
				newStack=newStack2;
			}
			if(cause.getCause()!=null)
			{
				return _fillStackTrace(cause,newStack,maxLevels-1);
			}
		}
		return newStack;
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return false;
	}
	

	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return false;
	}
	
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		// OnKeyListener receives both key-down and key-up actions, and both go to onKeyDown here,
		// so an override should check event.getAction().
		return this.onKeyDown(keyCode, event);
	}
	
	public String getString(int resid)
	{
		return this.context.getString(resid);
	}
	
	public String getString(int resid,Object... args)
	{
		return this.context.getString(resid,args);
	}
	
	public int getColor(int resid)
	{
		return this.context.getResources().getColor(resid);
	}
	
	public void exitApp()
	{
		this.mainActivity.finish();
	}
	
	public void restartApp(long milis)
	{
		//schedule the relaunch intent after the given delay, then finish
		AlarmManager mgr = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		if(mgr!=null)
		{
			Intent intent = new Intent(this.mainActivity.getIntent());
			int flags=PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent pending = PendingIntent.getActivity(this.context, 0, intent, flags);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+milis, pending);
		}
		this.mainActivity.finish();
	}
	
	public void setActionBarLogo(int res)
	{
		// 0 is never a valid resource id, so it is used here to turn the logo off.
		if(res==0)
		{
			this.actionBar.setDisplayUseLogoEnabled(false);
		}
		else
		{
			this.actionBar.setLogo(res);
			this.actionBar.setDisplayUseLogoEnabled(true);
		}
	}
	
	public void enableActionBarAppIcon()
	{
		//show the app icon in the action bar
		this.actionBar.setDisplayUseLogoEnabled(true);
		this.actionBar.setIcon(R.drawable.ic_launcher);
	}
	
	public void setActionBarUpButtonEnabled(boolean state)
	{
		this.actionBar.setHomeButtonEnabled(state);
		this.actionBar.setDisplayHomeAsUpEnabled(state);
		// navMenuController must be set. The drawer indicator is disabled whatever state is
		// passed.
		this.navMenuController.disableDrawerIndicator();//up button instead of the drawer indicator
	}
	
	/**
	 * Maneja los intent navegacion de la app
	 */
	public void appStartedFromExternalIntent(Intent intent)
	{
		
	}
	
	public void onLowMemory()
	{
	}
	
	
	/**
	 * Called from the activity to notify to the ui a item on the menu was selected
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret=false;
		if(this.navMenuController!=null)
		{
			//First, try the nav menu
			ret=this.navMenuController.onOptionsItemSelected(item);
		}
		// The navigation menu gets the first chance at the item; the scene sees it only if the
		// menu did not consume it.
		if(!ret)
		{
			if(this.currentScene!=null)
			{
				//we have a scene
				ret=this.currentScene.onOptionsItemSelected(item);
			}
		}
		return ret;
	}
	
	public boolean onNavigateUp() {
		return false;
	}
	
	protected void loadSceneMenu()
	{
		// Invalidating makes the activity call onCreateOptionsMenu again, which asks currentScene
		// for its menu.
		this.mainActivity.supportInvalidateOptionsMenu();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//the scene decide if must load a menu options
		boolean ret=false;
		if(this.currentScene!=null)
		{
			ret=this.currentScene.onCreateOptionsMenu(menu);
		}
		// Without a scene false is returned, so no options menu is shown.
		return ret;
	}

	public MenuInflater getMenuInflater()
	{
		return this.mainActivity.getMenuInflater();
	}
	
	public void _hideActionBar()
	{
		this.actionBar.hide();
	}
	
	public void _showActionBar()
	{
		this.actionBar.show();
	}
		
	public void hideSWKeyboard()
	{
		if(this.inputMethodManager!=null)
		{
			// Uses the content frame's window token, so setUIContainer must have run.
			this.inputMethodManager.hideSoftInputFromWindow(this.frameLayout.getWindowToken(), 0);
		}
	}
	
	public void showSWKeyboard(View focusedView)
	{
		if(this.inputMethodManager!=null)
		{
			//SHOW_IMPLICIT
			this.inputMethodManager.showSoftInput(focusedView,InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	public FragmentManager getSupportFragmentManager()
	{
		return this.mainActivity.getSupportFragmentManager();
	}
	
	protected Intent getIntent()
	{
		return this.mainActivity.getIntent();
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Defaults to true, keeping the menu shown, when there is no scene.
		boolean ret=true;
		if(this.currentScene!=null)
		{
			ret=this.currentScene.onPrepareOptionsMenu(menu);
		}
		return ret;
	}
	
	public void invalidateOptionsMenu()
	{
		this.mainActivity.invalidateOptionsMenu();
	}
	
	public void onPostCreate(Bundle savedInstanceState)
	{
		if(this.navMenuController!=null)
		{
			this.navMenuController.syncState();
		}		        
	}
}
