/*
 * Logs the user in, and hosts the register and forgot-password screens as fragments inside a
 * container view. On create it fills the fields from saved login info. The login button picks a
 * login type from the user name's format, saves the entered values and posts them while showing a
 * progress dialog. A successful reply copies every returned field into shared preferences, marks
 * the user logged in and finishes with RESULT_OK; the back icon finishes with RESULT_CANCELED.
 * Touch events are also passed to registered RootOnTouchEventListeners before normal dispatch.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.fragment.ForgetPasswordFragment;
import com.altavik.dd_print.ddprint.views.fragment.RegisterFragment;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends AppCompatActivity {
	/**
	 * These static handles let other classes reach the latest instance and its fragment container.
	 * Both are set in onCreate, so close() throws a NullPointerException if no LoginActivity has
	 * been created yet.
	 */
	public static LoginActivity loginActivity = null;
	public static RelativeLayout fragmentContainer = null;
	private Context context;
	private ImageView revert = null;
	private TextView register = null;
	private AppCompatAutoCompleteTextView userName = null;
	private AppCompatAutoCompleteTextView password = null;
	private TextView forgetPassword = null;
	private Button login = null;
	/**
	 * Listeners receive every touch on the window, called in the order they were registered.
	 */
	private ArrayList<RootOnTouchEventListener>  rootOnTouchEventListenerArrayList = new ArrayList<RootOnTouchEventListener>();
	RootOnTouchEventListener rootOnTouchEventListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginActivity = this;
		setContentView(R.layout.activity_login);
		context = this;
		init();
		initializeListeners();
		initAppCompatAutoCompleteTextView();
		// If the saved map has no value for a key, String.valueOf turns the null into the text
		// "null" in the field.
		HashMap<String, Object> info = BasicUtils.getLoginInfo(context);
		userName.setText(String.valueOf(info.get("username")));
		password.setText(String.valueOf(info.get("password")));
	}

	private void initAppCompatAutoCompleteTextView(){

	}

	private void initializeListeners(){
		revert.setOnClickListener(new OnClick());
		register.setOnClickListener(new OnClick());
		forgetPassword.setOnClickListener(new OnClick());
		login.setOnClickListener(new OnClick());
	}

	private void init(){
		revert = (ImageView) findViewById(R.id.revert);
		register = (TextView) findViewById(R.id.register);
		userName = (AppCompatAutoCompleteTextView) findViewById(R.id.userName);
		password = (AppCompatAutoCompleteTextView) findViewById(R.id.password);
		forgetPassword = (TextView) findViewById(R.id.forgetPassword);
		login = (Button) findViewById(R.id.login);
		fragmentContainer = (RelativeLayout) findViewById(R.id.fragmentContainer);
	}

	/**
	 * Hides the container so the login form shows again. It acts on the container of the most
	 * recently created LoginActivity.
	 */
	public static void close(){
		fragmentContainer.setVisibility(View.GONE);
	}

	public void registerRootOnTouchEventListener(RootOnTouchEventListener rootOnTouchEventListener){
		rootOnTouchEventListenerArrayList.add(rootOnTouchEventListener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener registered twice must be
	 * removed twice.
	 */
	public void unRegisterRootOnTouchEventListener(RootOnTouchEventListener rootOnTouchEventListener){
		rootOnTouchEventListenerArrayList.remove(rootOnTouchEventListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners see each event before child views do, even events a child later consumes, and
		// they cannot stop the dispatch. A listener must not register or unregister inside
		// onTouchEvent, because changing the list during this loop throws
		// ConcurrentModificationException.
		for(RootOnTouchEventListener rootOnTouchEventListener : rootOnTouchEventListenerArrayList){
			rootOnTouchEventListener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface RootOnTouchEventListener{
		public void onTouchEvent(MotionEvent motionEvent);
	}

	private class OnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.revert :
					setResult(Activity.RESULT_CANCELED);
					finish();
					break;
				case R.id.register :
					// The container is made visible before the fragment replaces its content;
					// close() hides it again.
					LoginActivity.fragmentContainer.setVisibility(View.VISIBLE);
					RegisterFragment registerFragment = new RegisterFragment();
					getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_in,R.anim.push_out).replace(R.id.fragmentContainer , registerFragment).commit();
					break;
				case R.id.forgetPassword :
					LoginActivity.fragmentContainer.setVisibility(View.VISIBLE);
					ForgetPasswordFragment forgetPasswordFragment = new ForgetPasswordFragment();
					getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_in,R.anim.push_out).replace(R.id.fragmentContainer , forgetPasswordFragment).commit();
					break;
				case R.id.login :
					RequestX requestX = new RequestX();
					HashMap<String, Object> info = new HashMap<String, Object>();
					info.put("username", userName.getText().toString());
					info.put("password", password.getText().toString());
					// Email addresses get type "2". Any other name of exactly 11 characters, such
					// as 11 digits, gets "1", and everything else gets "3".
					if (Patterns.EMAIL_ADDRESS.matcher(BasicUtils.getText(userName)).matches()){//为邮箱登录
						info.put("logintype", "2");
					}else if (BasicUtils.getText(userName).length() == 11){//为手机号码登录
						info.put("logintype", "1");
					}else{
						info.put("logintype", "3");
					}
					// setLoginInfo is called before the request is sent, whatever the login result
					// turns out to be.
					BasicUtils.setLoginInfo(context,info);
					ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.show();
					// The dialog is passed in so the handler can dismiss it on either reply.
					LoginResponseHandler loginResponseHandler = new LoginResponseHandler(progressDialog);
					requestX.request(DDPort.DD_LINK + "app/user/login", info, loginResponseHandler);
					break;
			}
		}
	}

	private class LoginResponseHandler extends Handler {
		ProgressDialog progressDialog;
		public LoginResponseHandler(ProgressDialog progressDialog){
			this.progressDialog = progressDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 40961:
					progressDialog.dismiss();
					Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
					break;
				case 40962:
					progressDialog.dismiss();
					JSON json = new JSON();
					HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));

					// Every key and value of each returned entry is stored as a string in the CGF
					// preferences. Later entries overwrite earlier ones that share a key.
					if(BasicUtils.getFlagCode(flagTree).equals("200")){
						List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "vcode");
						for(int i = 0;i < dataTree.size();i++){
							HashMap<String, Object> hashMap = dataTree.get(i);
							Set<Map.Entry<String, Object>> entries = hashMap.entrySet();
							for(Map.Entry<String, Object> entry : entries){
								BasicUtils.writeSharedPreferences(context , BasicUtils.CGF , entry.getKey() , String.valueOf(entry.getValue()));
							}
						}
						BasicUtils.setIsLogin(context);
						setResult(Activity.RESULT_OK);
						LoginActivity.this.finish();
					}else{
						// On failure this reads the message key directly rather than through
						// getFlagMessage, and the screen stays open so the user can try again.
						Toast.makeText(context, String.valueOf(flagTree.get("message")) , Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}
}
