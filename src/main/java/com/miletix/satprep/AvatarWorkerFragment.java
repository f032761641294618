/*
 * A fragment with no UI, kept across configuration changes, that runs the avatar thumbnail task
 * and the avatar upload and reports each result to the attached activity. onAttach and onDetach
 * keep the listener pointing at the current activity. A result that arrives while no activity is
 * attached is dropped.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import unnamed.AvatarThumbnailTask;
import unnamed.ThumbnailRequest;

/**
 * Retained headless fragment that makes the avatar thumbnail and uploads it, so that both survive
 * a configuration change. The attached activity must implement AvatarWorkerListener.
 */
public class AvatarWorkerFragment extends Fragment implements ServerRequestTask.ServerRequestListener {
	
	public interface AvatarWorkerListener {
		public void onAvatarThumbnailFinished(String pathToAvatar);
		public void onAvatarUploadFinished(ServerRequestTask.ServerRequestInfo info);
	}
	
	/**
	 * Null between onDetach and the next onAttach.
	 */
	private AvatarWorkerListener listener;
	
	/**
	 * Gives code outside the fragment the current listener, which may be null.
	 */
	public static AvatarWorkerListener getListener(AvatarWorkerFragment fragment) {
		return fragment.listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance outlives its activity, so a running task reports to whichever
		// activity attaches next.
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that doesn't implement AvatarWorkerListener fails here with a
		// ClassCastException.
		listener = (AvatarWorkerListener) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	public void makeAvatarThumbnail(Uri uri, int width, int height) {
		// The task casts its params to ThumbnailRequest[], so the array is passed as one.
		new AvatarThumbnailTask(this).execute(new ThumbnailRequest[] {new ThumbnailRequest(uri, width, height)});
	}
	
	/**
	 * Needs a signed-in user: its username and API key go as parameters, and the file goes as the
	 * multipart part "avatar".
	 */
	public void uploadAvatar(String pathToAvatar) {
		UserRecord user = App.getUser();
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair(MiletixService.API_PARAM_USERNAME, user.username()));
		params.add(new BasicNameValuePair(MiletixService.API_PARAM_KEY, user.apiKey()));
		
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("avatar", new FileBody(new File(pathToAvatar)));
		
		new ServerRequestTask(this).executeRequest(ServerRequestTask.METHOD_POST,
				"https://profile-service.example/api/v1/avatar/", params, null, entity);
	}
	
	@Override
	public void onServerResponse(ServerRequestTask.ServerRequestInfo requestInfo) {
		if (listener != null) {
			listener.onAvatarUploadFinished(requestInfo);
		}
	}
}
