/*
 * Proxy activity that performs one Google sign-in action, chosen by the "action" extra: Login,
 * Logout or RevokeAccess. Login shows a wait dialog and starts the sign-in screen, and
 * onActivityResult reads the answer. On success it copies the account's name, email, id, photo and
 * type into GooglePlatform, passes them to LoginMgr and posts a success message. Failures show a
 * confirm dialog and post cancel or fail messages. The static Instance and the static client are
 * shared between calls, so Instance must be set before any client is built. Every path ends in
 * finish, and the _finished flag tells onDestroy whether the wait dialog still needs closing.
 */
package com.pribevan.mars.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.PlatformMgr;

public class GoogleLoginProxyActivity extends Activity {
	/**
	 * Holds the most recently created proxy until it is destroyed. The shared client is built
	 * against it, so it must be set before GetGoogleSignInClient is called.
	 */
	public  static Activity Instance = null;	
	/**
	 * Request code matched in onActivityResult; any other code skips the sign-in handling and just
	 * finishes.
	 */
	private static final int RC_SIGN_IN = 1;
	private        GoogleSignInOptions LoginType = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
	/**
	 * Built lazily. SignOut, RevokeAccess and destroying the proxy it was built with clear it, so
	 * the next call rebuilds it with the id, email and profile options.
	 */
	private static GoogleSignInClient mGoogleSignInClient;
	/**
	 * Set before each finish this class calls; onDestroy closes the wait dialog only when it is
	 * still false.
	 */
	private Boolean _finished = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because GetGoogleSignInClient, SignOut and RevokeAccess build clients against
		// Instance.
		Instance = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			String action = bundle.getString("action");
			
			if (action != null && action.equals("Login")){
				SignIn();
			} else if (action != null && action.equals("Logout")){			
				SignOut();
			} else if (action != null && action.equals("RevokeAccess")){		
			 	RevokeAccess();
			}
		}	
	}

	/**
	 * Returns the cached client. When it is null, it builds one from the games sign-in defaults
	 * plus id, email and profile, bound to Instance.
	 */
	public static GoogleSignInClient GetGoogleSignInClient()
	{
		if (mGoogleSignInClient == null)
		{
			GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
					.requestId()
					.requestEmail()
					.requestProfile()
					.build();
					
			mGoogleSignInClient = GoogleSignIn.getClient(Instance, signInOption);
		
		}
		
		return mGoogleSignInClient;
	}
	
	private void SignInSilently() {
		GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (GoogleSignIn.hasPermissions(account, signInOption.getScopeArray()))
		{
			UjLog.LogErr("[GoogleLoginProxyActivity] " + "SignInSilently " + "GoogleSignIn.hasPermissions : " + account.getId());
		}
		else
		{
			Task<GoogleSignInAccount> task = GetGoogleSignInClient().silentSignIn();
			task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {			
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
						if (task.isSuccessful())
						{
							GoogleSignInAccount signedInAccount = task.getResult();	
							
							if (signedInAccount != null) {
								
								GooglePlatform.Instance().SetGoogleAccountDisplayName(signedInAccount.getDisplayName());
								GooglePlatform.Instance().SetSysGoogleAccountDisplayName(signedInAccount.getDisplayName());
								
								GooglePlatform.Instance().SetGoogleAccountEmail(signedInAccount.getEmail());
								GooglePlatform.Instance().SetSysGoogleAccountEmail(signedInAccount.getEmail());
								
								GooglePlatform.Instance().SetGoogleAccountUID(signedInAccount.getId());
								GooglePlatform.Instance().SetSysGoogleAccountUID(signedInAccount.getId());
								
								if(signedInAccount.getPhotoUrl() != null)
								{
									GooglePlatform.Instance().SetGoogleAccountPhotoUri(signedInAccount.getPhotoUrl().toString());
									GooglePlatform.Instance().SetSysGoogleAccountPhotoUri(signedInAccount.getPhotoUrl().toString());
								}
								
								if(signedInAccount.getAccount() != null)
								{
									GooglePlatform.Instance().SetGoogleAccountType(signedInAccount.getAccount().type);
									GooglePlatform.Instance().SetSysGoogleAccountType(signedInAccount.getAccount().type);							
								}
							}
						}
						else
						{
							UjLog.LogErr("[GoogleLoginProxyActivity] " + "SignInSilently " + "GoogleSignInAccount: null" );
						}
					}					
				})
				
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) 
					{
						e.printStackTrace();
					}
				}).addOnSuccessListener(this, new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(GoogleSignInAccount googleSignInAccount) {
						UjLog.LogErr("[GoogleLoginProxyActivity] " + "SignInSilently " + "onSuccess Id : " + googleSignInAccount.getId() );
					}
				});
		}
	}

	private void SignIn() {
		// The wait dialog is closed in onActivityResult for RC_SIGN_IN, or in onDestroy if the
		// activity ends without setting _finished.
		WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
		WaitProgress.Instance().ShowProgress();
		Intent signInIntent = GetGoogleSignInClient().getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		UjLog.LogInfo("[GoogleLoginProxyActivity] requestCode:"+requestCode+" resultCode:"+resultCode);
			
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode== RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			
			// The status code as text is used in the messages and in the dialog text, and the
			// failure branch compares it against the status code constants.
			final String code = Integer.toString(result.getStatus().getStatusCode());
			final String msg = GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode());
			UjLog.LogInfo("[GoogleLoginProxyActivity] getStatusCode:"+code);
			WaitProgress.Instance().DismissProgress();

			if (result.isSuccess())
			{
				GoogleSignInAccount signedInAccount = result.getSignInAccount();

				if (signedInAccount != null)
				{
					// An expired account stores nothing and returns early, so the finish at the
					// end of the method is skipped.
					if (signedInAccount.isExpired())
					{
						UjLog.LogErr("[GoogleLoginProxyActivity] result isExpired");
						UjAlertDialog.Event confirmCallback = new UjAlertDialog.Event()
						{
							@Override
							public void OnConfirm()
							{
								MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_LOGIN_FAIL_MSG, new String[]{code, "SignIn is expired"});
								_finished = true;
								finish();
							}

							@Override
							public void OnCancel()
							{
							}
						};
						String errorCode = (UjTools.GetStringResource("CommunityCertification_FrontString") + " Google " +  UjTools.GetStringResource("CommunityCertification_MiddleString") + code + UjTools.GetStringResource("CommunityCertification_LastString"));
						UjAlertDialog.Instance().Create(errorCode, confirmCallback, UjAlertDialog.Type.ConfirmOnly);
						// the activity is finished when the dialog is confirmed
						return;
					}
					else
					{
						// Each value goes into both the plain and the Sys setter of
						// GooglePlatform.
						GooglePlatform.Instance().SetGoogleAccountDisplayName(signedInAccount.getDisplayName());
						GooglePlatform.Instance().SetSysGoogleAccountDisplayName(signedInAccount.getDisplayName());

						GooglePlatform.Instance().SetGoogleAccountEmail(signedInAccount.getEmail());
						GooglePlatform.Instance().SetSysGoogleAccountEmail(signedInAccount.getEmail());

						GooglePlatform.Instance().SetGoogleAccountUID(signedInAccount.getId());
						GooglePlatform.Instance().SetSysGoogleAccountUID(signedInAccount.getId());

						if(signedInAccount.getPhotoUrl() != null)
						{
							GooglePlatform.Instance().SetGoogleAccountPhotoUri(signedInAccount.getPhotoUrl().toString());
							GooglePlatform.Instance().SetSysGoogleAccountPhotoUri(signedInAccount.getPhotoUrl().toString());
						}

						if(signedInAccount.getAccount() != null)
						{
							GooglePlatform.Instance().SetGoogleAccountType(signedInAccount.getAccount().type);
							GooglePlatform.Instance().SetSysGoogleAccountType(signedInAccount.getAccount().type);
						}

						// Comma-joined id, display name and photo URL; with id "123", name
						// "Player" and no photo it is "123,Player," with an empty last field.
						String infoStr = signedInAccount.getId() + ","
							+ signedInAccount.getDisplayName() + ","
							+ (signedInAccount.getPhotoUrl() != null ? signedInAccount.getPhotoUrl().toString() : "");
						// Platform id GOOGLE is 3 in MarsDefines.Platform.
						LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.GOOGLE, infoStr);

						MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_LOGIN_SUCCESS_MSG, new String[]{code, msg});
					}
				}
				else
				{
					// The result reports success but carries no account: the dialog reports the
					// failure and runs SignOut only when confirmed, while this method still falls
					// through to finish.
					UjAlertDialog.Event confirmCallback = new UjAlertDialog.Event()
					{
						@Override
						public void OnConfirm()
						{
							UjLog.LogErr("[GoogleLoginProxyActivity] GoogleSignInResult is success but signedInAccount is Null");
							UjTools.SafeToast(UjTools.GetStringResource("RedisAuthError") + ":" + code);
							MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_LOGIN_FAIL_MSG, new String[]{code, "GoogleSignInResult is success but signedInAccount is Null"});
							SignOut();
						}

						@Override
						public void OnCancel()
						{
						}
					};
					String errorCode = (UjTools.GetStringResource("CommunityCertification_FrontString") + " Google " +  UjTools.GetStringResource("CommunityCertification_MiddleString") + code + UjTools.GetStringResource("CommunityCertification_LastString"));
					UjAlertDialog.Instance().Create(errorCode, confirmCallback, UjAlertDialog.Type.ConfirmOnly);
				}
			}
			else
			{
				// A user cancel shows a toast and posts the cancel message, then reaches SignOut
				// below.
				if (code.equals(Integer.toString(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
				{
					UjLog.LogErr("[GoogleLoginProxyActivity] canceled");
					UjTools.SafeToast(UjTools.GetStringResource("AuthCanceled"));
					MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_LOGIN_CANCEL_MSG, new String[]{code, msg});
				}
				else if (code.equals(Integer.toString(GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS)))
				{
					_finished = true;
					finish();
					PlatformMgr.Instance().Get(LoginMgr.Instance().get_lastPlatformID()).Login(LoginMgr.Instance().get_lastPlatformArgs());
					return;
				}
				else
				{
					// Any other failure posts the fail message only when the dialog is confirmed.
					UjLog.LogErr("[GoogleLoginProxyActivity] is not success");
					UjAlertDialog.Event confirmCallback = new UjAlertDialog.Event()
					{
						@Override
						public void OnConfirm()
						{
							MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_LOGIN_FAIL_MSG, new String[]{code, msg});
						}

						@Override
						public void OnCancel()
						{
						}
					};
					String errorCode = (UjTools.GetStringResource("CommunityCertification_FrontString") + " Google " +  UjTools.GetStringResource("CommunityCertification_MiddleString") + code + UjTools.GetStringResource("CommunityCertification_LastString"));
					UjAlertDialog.Instance().Create(errorCode, confirmCallback, UjAlertDialog.Type.ConfirmOnly);
				}

				// Runs for the cancelled and general failure cases; SignOut itself also sets
				// _finished and calls finish.
				SignOut();
			}
		}
		
		// Also reached for request codes other than RC_SIGN_IN, which get no handling.
		_finished = true;
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(!_finished)
			WaitProgress.Instance().DismissProgress();
		// Only the newest proxy clears the shared fields, so an older instance being destroyed
		// leaves a newer one's Instance and client in place.
		if(Instance == this)
		{
			Instance = null;
			mGoogleSignInClient = null;
		}
	}

	private void SignOut() {
		// Swaps in a client with plain games options so that GetGoogleSignInClient returns it for
		// signOut. Clearing it afterwards makes the next use rebuild the id, email and profile
		// client.
		mGoogleSignInClient  = GoogleSignIn.getClient(Instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
		Task<Void> task = GetGoogleSignInClient().signOut();
		// The listener is bound to this activity and only logs.
		task.addOnCompleteListener(this, new OnCompleteListener<Void>() 
		{			
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				UjLog.LogInfo("[GoogleSignInClient SignOut] onComplete");
			}
		});
		
		mGoogleSignInClient = null;
		_finished = true;
		finish();
	}

	private void RevokeAccess() {
		// Same client swap as SignOut. The revoke message is sent only from onComplete, which is
		// not bound to this activity, so it still runs after the finish below.
		mGoogleSignInClient  = GoogleSignIn.getClient(Instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
		Task<Void> task = GetGoogleSignInClient().revokeAccess();
		task.addOnCompleteListener(new OnCompleteListener<Void>()
		{			
			@Override
			public void onComplete(@NonNull Task<Void> task) {			
				// The revoke message carries an empty argument array.
				MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_REVOKE_ACCESS_MSG, new String[]{});
			}
		});
		
		mGoogleSignInClient = null;
		_finished = true;
		finish();
	}

}
