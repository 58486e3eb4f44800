/*
 * Posts status updates and photos to Facebook through the Facebook Android SDK's Session and
 * Request APIs, for a tool configured from an XML node. init reads the 'sender' and 'link'
 * attributes, and only a sender gets a UiLifecycleHelper for the activity lifecycle methods to
 * forward to. Each share method hops to the UI thread. It reuses the active session if it is
 * opened, or else opens a new one and continues from its status callback. Status and photo uploads
 * then run a blocking request on a new worker thread. Results go to FacebookCallback. An
 * authentication error reopens the session and retries, and a permission error requests publish
 * permission once and retries with forceForPhoto set.
 */
package com.telvinix.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ShareToFacebook extends TelvinixWrapper {
	private static final String TAG = "facebook";

	/**
	 * URL opened by OpenPage; it stays empty unless init finds a 'link' attribute.
	 */
	private String mLink = "";
	public static final String FACEBOOK_LINK = "link";

	private UiLifecycleHelper mHelper = null;
	/**
	 * Written on the UI thread by login and the share methods, and read by worker threads and
	 * request callbacks.
	 */
	private Session mSession = null;
	private SessionTracker mSessionTracker = null;
	private String mMessageToPost = "";
	/**
	 * Cached id returned by getUserId; it stays empty until a me request completes with a non-null
	 * user.
	 */
	private String mUserId = "";
	/**
	 * Created in the constructor and replaceable through setFacebookCallback; every use checks it
	 * for null first.
	 */
	private FacebookCallback mFacebookCallback = null;
	
	// Indicate if user may post anything to facebook at all.
	private boolean mIsAllowed = false;

	// Indicate if tool may send posts on facebook. Set to true if 'sender'
	// attribute is "true".
	private boolean mIsSender = false;
	private static final String SENDER_PROPERTY = "sender";

	/**
	 * Requested at login and again after a PERMISSION error; checkPermissions requires every entry
	 * to be granted.
	 */
	private static final String[] PUBLISH_PERMISSION = { "publish_actions" };
	private static final String[] GET_FRIENDS_PERMISSION = { "user_friends" };

	public ShareToFacebook(GameActivity gameActivity, TelvinixTools telvinixTools) {
		super(gameActivity, telvinixTools);
		mFacebookCallback = new FacebookCallback(gameActivity);
	}

	/**
	 * Without sender="true", mIsAllowed and mIsSender stay false and mHelper stays null, so the
	 * share methods and lifecycle forwards do nothing. The match is exact and case-sensitive, so
	 * "True" does not enable sending.
	 */
	@Override
	public void init(Node node) throws TelvinixException {
		NamedNodeMap nodeAttributes = node.getAttributes();

		Node attrNode = nodeAttributes.getNamedItem(SENDER_PROPERTY);
		if (attrNode != null
				&& attrNode.getNodeValue().equals("true")) {
			mIsAllowed = true;
			mIsSender = true;
			// The helper's status callback only logs; it exists so the lifecycle methods below
			// have something to forward to.
			mHelper = new UiLifecycleHelper(getGameActivity().getActivity(),
					mStatusCallback);
		}

		attrNode = nodeAttributes.getNamedItem(FACEBOOK_LINK);
		if (attrNode != null) {
			mLink = attrNode.getNodeValue();
		}
	}

	@Override
	public void load() throws TelvinixException {
	}

	/**
	 * Depends on init having run first, since mHelper is non-null only for a sender. The
	 * SessionTracker built here is the one login reads, so onCreate must run before login.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mIsSender) {
			mHelper.onCreate(savedInstanceState);
			mSessionTracker = new SessionTracker(getContext(),
					mStatusCallback, null, false);
		}

	}

	/**
	 * This forward and the ones below are guarded because tools that are not senders never get a
	 * helper.
	 */
	@Override
	public void onResume() {
		if (mHelper != null) {
			mHelper.onResume();
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		if (mHelper != null) {
			mHelper.onSaveInstanceState(outInstanceState);
		}
	}

	@Override
	public void onPause() {
		if (mHelper != null) {
			mHelper.onPause();
		}
	}

	@Override
	public void onDestroy() {
		if (mHelper != null) {
			mHelper.onDestroy();
		}
	}

	public void setFacebookCallback(FacebookCallback callback) {
		mFacebookCallback = callback;
	}

	public void setMessageText(String text) {
		mMessageToPost = text;
	}

	/**
	 * Returns the cached mUserId at once; the me request runs asynchronously and only updates
	 * mUserId for a later call. login only schedules work on the UI thread, so it does not wait
	 * for the session to open before the request is built.
	 */
	public String getUserId() {
		if (mIsSender) {
			if (mSession == null
					|| (mSession.getState() != SessionState.OPENED && mSession
							.getState() != SessionState.OPENED_TOKEN_UPDATED)) {
				login();
			}
			Request request = Request.newMeRequest(mSession,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								mUserId = user.getId();
							}
						}

					});
			Request.executeBatchAsync(request);
		}
		return mUserId;
	}

	/**
	 * On the UI thread, reuses the tracker's session unless it is missing or closed, in which case
	 * a new session is built and made active. A session that is not open is asked to open for
	 * publishing with publish_actions, a friends audience and SSO with fallback. mSession is
	 * assigned before the open completes.
	 */
	public void login() {
		if (mIsSender) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Context context = getContext();
					
					Session session = mSessionTracker.getSession();
					if (session == null || session.getState().isClosed()) {
						mSessionTracker.setSession(null);
						session = new Session.Builder(context).setApplicationId(
								null).build();
						Session.setActiveSession(session);
					}
					if (!session.isOpened()) {
						Session.OpenRequest request = new Session.OpenRequest(
								getGameActivity().getActivity());
						if (request != null) {
							request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
							request.setPermissions(PUBLISH_PERMISSION);
							request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
							session.openForPublish(request);
						}
					}
					mSession = session;
				}
				
			});
		}
	}

	/**
	 * Only logs; shared by the lifecycle helper and the session tracker.
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.v(TAG, "UI helper callback. Session: " + session.toString());
		}
	};

	/**
	 * Posts the text given to setMessageText, with code 0.
	 */
	public void share() {
		share(mMessageToPost, 0);
	}

	/**
	 * On the UI thread, posts at once if the SDK's active session is OPENED or
	 * OPENED_TOKEN_UPDATED. Otherwise it builds and activates a new session, opens it for read,
	 * and posts from the status callback on the first open state. postToWall also calls this after
	 * an authentication error, once mSession has been cleared.
	 */
	public void share(final String text, final int code) {
		if (mIsSender && isPostingAllowed()) {
			Log.e(TAG, "Share message.");

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSession = Session.getActiveSession();
					if (mSession != null) {
						Log.e(TAG, "Open session. " + mSession.toString());
					}
					// If active session is opened
					if (mSession != null
							&& (mSession.getState() == SessionState.OPENED || mSession
									.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
						postToWall(text, code, false);
					} else {
						mSession = new Session.Builder(getContext()).build();

						Session.setActiveSession(mSession);
						mSession.openForRead(new Session.OpenRequest(
								getGameActivity().getActivity())
								.setCallback(new Session.StatusCallback() {

									@Override
									public void call(Session session,
											SessionState state,
											Exception exception) {
										Log.e(TAG,
												"After open callback. Session: "
														+ session.toString());

										if (state == SessionState.OPENED
												|| state == SessionState.OPENED_TOKEN_UPDATED) {
											// Removing the callback first keeps later state
											// changes, such as a token update, from posting the
											// same message again.
											mSession.removeCallback(this);
											postToWall(text, code, false);
										}
									}

								}));
					}
				}

			});
		}
	}

	/**
	 * Uses the same session flow as share, then chooses publishPhotoURL when needUrl is true,
	 * which shows a feed dialog with the path as picture. Otherwise it calls publishPhoto, which
	 * uploads the bitmap loaded from the path.
	 */
	public void shareImage(String path, final String text, final int code,
			boolean needUrl) {
		if (mIsSender && isPostingAllowed()) {
			Log.e(TAG, "Share. Set text");
			
			Log.w(TAG,"Path: " + path + " Message: " + text);

			final String imagePath = path;
			final boolean isUrl = needUrl;

			Log.e(TAG, "Share image.");

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSession = Session.getActiveSession();
					if (mSession != null) {
						Log.e(TAG, "Open session. " + mSession.toString());
					}

					if (mSession != null
							&& (mSession.getState() == SessionState.OPENED || mSession
									.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
						if (isUrl) {
							publishPhotoURL(imagePath, text, code, false);
						} else {
							publishPhoto(imagePath, text, code, false);
						}

					} else {
						mSession = new Session.Builder(getContext()).build();
						Session.setActiveSession(mSession);
						mSession.openForRead(new Session.OpenRequest(
								getGameActivity().getActivity())
								.setCallback(new Session.StatusCallback() {
									@Override
									public void call(Session session,
											SessionState state,
											Exception exception) {
										Log.e(TAG,
												"After open callback. Session: "
														+ session.toString());

										if (state == SessionState.OPENED
												|| state == SessionState.OPENED_TOKEN_UPDATED) {
											mSession.removeCallback(this);
											if (isUrl) {
												publishPhotoURL(imagePath, text, code, false);
											} else {
												publishPhoto(imagePath, text,
														code, false);
											}

										}
									}

								}));
					}
				}

			});
		}
	}

	public void shareImageWithURL(String path, final String text, final int code) {
		shareImage(path, text, code, true);
	}

	public void shareImage(String path, final String text, final int code) {
		shareImage(path, text, code, false);
	}

	/**
	 * forceForPhoto marks a retry: when it is true, any error returns without a callback, so
	 * permission is requested at most once per post. For example, a PERMISSION error on the first
	 * call (false) requests publish_actions, and the status callback then calls
	 * postToWall(message, code, true). If that call fails too, nothing is reported. Nothing
	 * happens when mSession is null.
	 */
	public void postToWall(final String message, final int code,
			final boolean forceForPhoto) {
		if (mIsSender && isPostingAllowed()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "Try to post on the wall");
					if (mSession != null) {
						Log.d(TAG, "Session: " + mSession.toString());

						// The request runs on a worker thread because executeAndWait does network
						// I/O, and the UI thread does not wait for it.
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								Request request = Request
										.newStatusUpdateRequest(mSession,
												message, new Request.Callback() {

													@Override
													public void onCompleted(
															Response response) {
														Log.d(TAG, "Response: "
																+ response
																		.toString());

														final FacebookRequestError error = response
																.getError();
														if (error != null) {
															// Already retried
															// once, give up.
															if (forceForPhoto) {
																return;
															}

															// Closes and drops the session so that share builds
															// and opens a new one and re-posts with
															// forceForPhoto false.
															if (error
																	.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
																mSession.close();
																mSession = null;
																share(message,
																		code);
															} else if (error
																	.getCategory() == FacebookRequestError.Category.PERMISSION) {
																// Ask for new
																// permission
																Log.d(TAG,"Try to get new permissons");
																Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
																		getGameActivity()
																				.getActivity(),
																		new ArrayList<String>(
																				Arrays.asList(PUBLISH_PERMISSION)));
																// The callback is added before the request so that
																// the state change it causes triggers the retry. It
																// then removes itself so that only one retry runs.
																mSession.addCallback(new Session.StatusCallback() {

																	@Override
																	public void call(
																			Session session,
																			SessionState state,
																			Exception exception) {
																		Log.d(TAG,"Request callback: " + session.toString());
																		mSession.removeCallback(this);
																		postToWall(message, code, true);
																	}
																});
																mSession.requestNewPublishPermissions(newPermissionsRequest);
															} else {
																if (mFacebookCallback != null) {
																	mFacebookCallback.onMessageSharingError(code, getTelvinixTools());
																}
															}
														}

														// Success is reported only when there is no error,
														// so the error branches above never also report
														// success.
														if (error == null
																&& mFacebookCallback != null) {
															mFacebookCallback.onMessageShared(code, getTelvinixTools());
														}
													}
												});
								request.executeAndWait();
							}

						});
						thread.start();
					}
				}
			});

		}
	}

	/**
	 * Adds the callback to mSession before requesting, so the resulting state change reaches it;
	 * mSession must be non-null.
	 */
	private void requestPublishPermission(String[] permissions,
			Session.StatusCallback callback) {
		if (mIsSender && isPostingAllowed()) {
			Log.d(TAG, "Try to get new permissons");
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					getGameActivity().getActivity(), new ArrayList<String>(
							Arrays.asList(permissions)));
			mSession.addCallback(callback);
			mSession.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Same pattern as requestPublishPermission but for read permissions; getFriends uses it.
	 */
	private void requestReadPermission(String[] permissions, Session.StatusCallback callback) {
		if (mIsSender && isPostingAllowed()) {
			Log.d(TAG, "Try to get new permissons");
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					getGameActivity().getActivity(), new ArrayList<String>(
							Arrays.asList(permissions)));
			mSession.addCallback(callback);
			mSession.requestNewReadPermissions(newPermissionsRequest);
		}
	}

	/**
	 * The callback retries publishPhoto whatever state it receives. Callers pass forceForPhoto
	 * true, so a second failure stops instead of asking again.
	 */
	private void requestPublishPermissionForPhoto(final String path,
			final String message, final int code, final boolean forceForPhoto) {
		if (mIsSender && isPostingAllowed()) {
			requestPublishPermission(PUBLISH_PERMISSION,
					new Session.StatusCallback() {

						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							Log.d(TAG,"Request photo callback: " + session.toString());
							mSession.removeCallback(this);
							publishPhoto(path, message, code, forceForPhoto);
						}
					});
		}
	}

	/**
	 * Returns true only if every requested name is in the session's granted list, and false when
	 * not a sender, when posting is not allowed, or when there is no session. For example,
	 * ["publish_actions"] checked against granted ["user_friends"] returns false at the first
	 * entry.
	 */
	private boolean checkPermissions(String[] permissions) {
		if (mIsSender && isPostingAllowed()) {
			if (mSession != null) {
				List<String> currentPermissions = mSession.getPermissions();
				Log.d(TAG, "Permissions: " + currentPermissions.toString());

				for (int i = 0; i < permissions.length; i++) {
					Log.d(TAG, "Check for permission: " + permissions[i] + ".");

					if (!currentPermissions.contains(permissions[i])) {
						return false;
					}
					
					Log.d(TAG, "Check for permission: " + permissions[i] + ". Success!");
				}				
				return true;
			} else {
				Log.e(TAG, "Facebook session is null, can't get permissions!");
			}
		}
		return false;
	}

	/**
	 * Loads the bitmap on the calling thread; if that yields null, it falls back to share and
	 * posts only the text. On the UI thread it uploads when mSession is null or already holds
	 * publish_actions. Otherwise, on a first attempt only, it requests publish permission and
	 * retries with forceForPhoto true.
	 */
	private void publishPhoto(String path, final String message,
			final int code, final boolean forceForPhoto) {
		if (mIsSender && isPostingAllowed()) {
			final String imagePath = path;

			final Bitmap image = Utils.getImageBitmap(imagePath, getContext());
			if (image == null) {
				share(message, code);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mSession == null
								|| checkPermissions(PUBLISH_PERMISSION)) {
							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {
									Request request = Request
											.newUploadPhotoRequest(mSession,
													image, new Request.Callback() {

														@Override
														public void onCompleted(
																Response response) {
															Log.d(TAG, "Response: "
																	+ response.toString());

															final FacebookRequestError error = response
																	.getError();
															if (error != null) {
																// A retry that fails again stops here without
																// notifying the game.
																if (forceForPhoto) {
																	return;
																}

																if (error
																		.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
																	mSession
																			.close();
																	mSession = null;
																	// The three-argument shareImage passes needUrl
																	// false, so the retry uploads the bitmap again after
																	// the session reopens.
																	shareImage(
																			imagePath,
																			message,
																			code);
																	return;
																} else if (error
																		.getCategory() == FacebookRequestError.Category.PERMISSION) {
																	requestPublishPermissionForPhoto(
																			imagePath,
																			message,
																			code,
																			true);
																	return;
																}
															}
															if (mFacebookCallback != null) {
																mFacebookCallback
																		.onMessageShared(code, getTelvinixTools());
															}
														}
													});

									// The caption is added to the request's own parameters after
									// it is built and before it executes.
									Bundle params = request.getParameters();
									params.putString("message", message);
									request.executeAndWait();
								}

							});
							thread.start();
						} else {
							if (!forceForPhoto) {
								requestPublishPermissionForPhoto(imagePath,
										message, code, true);
							}
						}
					}

				});
			}
		}
	}

	/**
	 * Does not upload. On the UI thread it shows a feed dialog with the text as name and caption,
	 * the app's store page built from the package name as link, and imagePath as the picture.
	 * Success is reported only when the dialog completes without an error, and errors are not
	 * reported at all.
	 */
	private void publishPhotoURL(final String imagePath, final String message,
			final int code, final boolean forceForPhoto) {
		if (mIsSender && isPostingAllowed()) {
			Log.w(TAG,message);
			Log.w(TAG,imagePath);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d("FACEBOOK", "Post to Facebook!");

					Bundle params = new Bundle();
					params.putString("name", message);
					params.putString("caption", message);
					params.putString("description", "Example Studio");
					params.putString("link", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
					params.putString("picture", imagePath);

					WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
							getContext(), Session.getActiveSession(), params))
							.setOnCompleteListener(
									new WebDialog.OnCompleteListener() {

										@Override
										public void onComplete(Bundle values,
												FacebookException error) {
											if (error == null
													&& mFacebookCallback != null) {
												mFacebookCallback
														.onMessageShared(code, getTelvinixTools());
											}
										}
									})
							.build();
					feedDialog.show();
				}

			});
		}
	}
	
	/**
	 * If a session exists without user_friends, it requests that read permission and calls itself
	 * again from the status callback. Otherwise, including when there is no session, it sends a
	 * friends request for id and name, and the result is only logged.
	 */
	public void getFriends() {
		if (mSession != null && !checkPermissions(GET_FRIENDS_PERMISSION)) {
			requestReadPermission(GET_FRIENDS_PERMISSION, new Session.StatusCallback() {
                
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	getFriends();
        }
    });
		} else {
		Request friendreq = Request.newMyFriendsRequest(mSession, new Request.GraphUserListCallback() {
		    @Override
		    public void onCompleted(List<GraphUser> users, Response response) {
		        Log.i("INFO", response.toString());
		    }
		});
		Bundle params = new Bundle();
		params.putString("fields", "id, name");
		friendreq.setParameters(params);
		friendreq.executeAsync();
		}
	}

	/**
	 * Every posting method checks this flag together with mIsSender; allowPosting can change it
	 * after init.
	 */
	public boolean isPostingAllowed() {
		return mIsAllowed;
	}

	public void allowPosting(boolean allow) {
		mIsAllowed = allow;
	}

	/**
	 * Opens the link read by init; that link is empty when the node had no 'link' attribute.
	 */
	public void OpenPage() {
		getTelvinixTools().openURL(mLink);
	}

}
