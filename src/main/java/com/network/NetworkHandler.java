/*
 * Queues network requests through a ProcessQueue. When the queue calls back execute, each request
 * is posted as a Message to a Handler, which starts a new AsyncExecutor for it. init must run
 * before addRequest, because the queue exists only after init.
 */
package com.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.network.request.AsyncExecutor;
import com.network.request.NetworkRequest;
import com.utils.ProcessQueue;
import com.utils.ProcessQueueListener;

public class NetworkHandler implements ProcessQueueListener<NetworkRequest> {

	private static NetworkHandler sInstance;
	private RequestHandler mHandler;
	private ProcessQueue<NetworkRequest> mQueue;

	private NetworkHandler() {
		mHandler = new RequestHandler();
	}

	public static NetworkHandler getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkHandler();
		}
		return sInstance;
	}

	public void init() {
		mQueue = new ProcessQueue<NetworkRequest>(this);
	}

	public void addRequest(NetworkRequest req) {
		mQueue.addEvent(req);
	}

	@Override
	public void execute(NetworkRequest req) {
		Message msg = new Message();
		msg.obj = req;
		mHandler.sendMessage(msg);
	}

	/**
	 * Built with the no-argument Handler constructor, so it handles messages on the looper of the
	 * thread that first calls getInstance.
	 */
	static class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NetworkRequest req = (NetworkRequest) msg.obj;
			Log.d(NetworkHandler.class.getName(), "On network execution request .. " + req.getUrl());
			new AsyncExecutor().execute(req);
		}
	}
}
