/*
 * Wraps a cast controller bound to one UPnP device and offers playback, seek, volume and query
 * commands for it. Most commands run on a background executor, recreate the controller if close()
 * cleared it, call the controller, and report the outcome to every registered RemoteMediaListener
 * on that worker thread. The update methods run the other way: they notify listeners on the
 * calling thread and then post the same value to the mini controller's view holder on the main
 * thread. A DeviceMediaInfoPresenter created by startBottomWork reads back through this client,
 * and stop() tells it to stop playing.
 */
package com.seltetra.remote;

import android.os.Handler;
import android.os.Looper;

import com.seltetra.CastMediaInfo;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.StringPair;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.uiwidget.MiniController;
import com.seltetra.utils.TestXlog;
import com.seltetra.utils.ThreadHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Device;

public class RemoteMediaClient {
	/**
	 * Shared by every client; 0 means not yet read from a device, so the first voiceUp or
	 * voiceDown of any instance fetches it for all of them.
	 */
	public static int sMaxVolume;
	/**
	 * -1 marks the level as unknown; the first volume step reads it from the device, and later
	 * steps adjust this cached copy without reading it again.
	 */
	private int mCurrentVolume = -1;
	/**
	 * Copy-on-write so the worker-thread loops can iterate while listeners are added or removed
	 * from other threads.
	 */
	private List<RemoteMediaListener> mListeners = new CopyOnWriteArrayList<RemoteMediaListener>(); 
	Device mDevice;
	MemoTVCastController mController;
	DeviceMediaInfoPresenter mDeviceMediaInfoPresenter;
	
	/**
	 * Bound to the main looper so posted runnables can touch the mini controller's views.
	 */
	Handler mHandler  = new Handler(Looper.getMainLooper());
	/**
	 * Later commands still run because checkController builds a new controller, but they pass a
	 * null device until setDevice is called; the presenter is released but the field keeps its
	 * reference.
	 */
	public void close() {
		mDevice = null;
		mController = null;
		if (mDeviceMediaInfoPresenter != null) {
			mDeviceMediaInfoPresenter.release();
		}
	}
	public static interface RemoteMediaListener {
		void castResult(boolean result);
		void seekResult(boolean result);
		void onRespTransportState(String state);
		void onRespPositionInfo(String progress);
		void onRespMediaduration(String duration);
		void onRespMediainfo(StringPair mediainfo);
	}
	
	public static interface SessionManagerListener {
		void onSessionStarted(CastSession session, String sessionId);
		void onSessionResumed(CastSession session, boolean wasSuspended);
		void onSessionEnded(CastSession session, int error);
	}
	
	public RemoteMediaClient(Device device) {
		mController = new MemoTVCastController();
		mDevice = device;
						
	}

	public MemoTVCastController getCastController() {
		return mController;
	}
	
	public void setDevice(Device d) {
		mDevice = d;
	}
	
	public Device getSessionDevice() {
		return mDevice;
	}

	/**
	 * A listener already in the list is not added again, so it gets one callback per event.
	 */
	public void addSessionManagerListener(RemoteMediaListener listener) {
		if (mListeners != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeSessionManagerListener(RemoteMediaListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}
	
	public void cast(final CastMediaInfo castMediaInfo) {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				// Targets the DeviceManager's current device id rather than mDevice; play is only
				// attempted when the preceding stop succeeds, otherwise listeners receive false.
				mController.setWifi(DeviceManager.getInstance().getCurrentDeviceId(), "option:goto_av_play");
				boolean stopped = mController.stop(DeviceManager.getInstance().getCurrentDeviceId(), true);
				boolean result = false;
				if (stopped) {
					result = mController.play(DeviceManager.getInstance().getCurrentDeviceId(), castMediaInfo.realUrl, castMediaInfo.name);
				}
				for (RemoteMediaListener listener : mListeners) {
					listener.castResult(result);
				}
			}
		});
	}

	/**
	 * Same stop-then-play sequence as cast, passing the credentials and the media's token, content
	 * id and content type to the DRM play call.
	 */
	public void castDrm(final CastMediaInfo castMediaInfo, final String userName, final String userPsw) {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				mController.setWifi(DeviceManager.getInstance().getCurrentDeviceId(), "option:goto_av_play");
				boolean stopped = mController.stop(DeviceManager.getInstance().getCurrentDeviceId(), true);
				boolean result = false;
				if (stopped) {
					result = mController.playDrmContent(DeviceManager.getInstance().getCurrentDeviceId(),
							castMediaInfo.realUrl, castMediaInfo.name, userName, userPsw, castMediaInfo.fbToken, castMediaInfo.contentID, castMediaInfo.contentType);
				}
				for (RemoteMediaListener listener : mListeners) {
					listener.castResult(result);
				}
			}
		});
	}

	public void getTransportState() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				String state  = mController.getTransportState(mDevice);
				for (RemoteMediaListener listener : mListeners) {
					listener.onRespTransportState(state);
				}
			}
		});
	}

	public void voiceDown() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				if (mCurrentVolume == -1) {
					mCurrentVolume  = mController.getVoice(mDevice);
				}
				if (sMaxVolume == 0) {
					sMaxVolume = mController.getMaxVolumeValue(mDevice);
				}
				// Steps down by 10 and clamps at 0, so a level of 5 becomes 0 rather than -5.
				mCurrentVolume -= 10;
				if (mCurrentVolume <= 0) {
					mCurrentVolume = 0;
				}
				mController.setVoice(mDevice, mCurrentVolume);
			}
		});
	}
	
	/**
	 * Runs at the start of each command so any call made after close() finds a non-null
	 * controller.
	 */
	private void checkController() {
		if (mController == null) {
			mController = new MemoTVCastController();
		}
	}
	public void voiceUp() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				if (mCurrentVolume == -1) {
					mCurrentVolume  = mController.getVoice(mDevice);
				}
				if (sMaxVolume == 0) {
					sMaxVolume = mController.getMaxVolumeValue(mDevice);
				}
				// Steps up by 10 and clamps at the cached maximum: with a maximum of 100, a level
				// of 95 becomes 100, not 105.
				mCurrentVolume += 10;
				if (mCurrentVolume > sMaxVolume) {
					mCurrentVolume = sMaxVolume;
				}
				mController.setVoice(mDevice, mCurrentVolume);
			}
		});
	}

	public void seek(final String progress) {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				boolean result = mController.seek(mDevice, progress);
				for (RemoteMediaListener listener : mListeners) {
					listener.seekResult(result);
				}
			}
		});
	}

	public void getPositionInfo() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				String position = mController.getPositionInfo(mDevice);
				for (RemoteMediaListener listener : mListeners) {
					listener.onRespPositionInfo(position);
				}
			}
		});
	}

	public void getMediaDuration() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				String duration = mController.getMediaDuration(mDevice);
				for (RemoteMediaListener listener : mListeners) {
					listener.onRespMediaduration(duration);
				}
				
			}
		});
	}

	public void getMediaInfo() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				StringPair mediainfo = mController.getMediaInfo(mDevice);
				for (RemoteMediaListener listener : mListeners) {
					listener.onRespMediainfo(mediainfo);
				}
			}
		});
	}

	public void stop() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				checkController();
				// Only a confirmed stop tells the presenter to stop; after stopVideoBar there is
				// no presenter and nothing more happens.
				boolean result = mController.stop(mDevice, false);
				if (result && getMediaInfoPresenter() != null) {
					getMediaInfoPresenter().stopPlay();
				}
				
			}
		});
	}

	/**
	 * Blocks the calling thread on the device call; on success it broadcasts PAUSED_PLAYBACK
	 * through updateTransportInfo, which also posts it to the view holder.
	 */
	public boolean pauseSync() {
		checkController();
		boolean ok = mController.pause(mDevice);
		if (ok) {
			updateTransportInfo("PAUSED_PLAYBACK");
		}
		return ok;
	}
	/**
	 * Runs pauseSync on the executor and discards its result.
	 */
	public void pauseASync() {
		ThreadHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				pauseSync();
			}
		});
	}
	/**
	 * Resumes on the device passed in rather than mDevice, and reports PLAYING only on success.
	 */
	public boolean goon(Device device,String playUrl) {
		if (mController == null) {
			mController = new MemoTVCastController();
		}
		boolean ok = mController.goon(device,playUrl);
		if (ok) {
			updateTransportInfo("PLAYING");
		}
		return ok;
	}
	/**
	 * Hands this client to the mini controller, then releases any earlier presenter before
	 * creating a new one, so only one presenter is working at a time.
	 */
	public void startBottomWork() {
		TestXlog.i("DeviceMediaInfoPresenter", "remotemediaclient initVideoBar");
		MiniController.getInstance().setUpVideoViewHolder(this);
		if (mDeviceMediaInfoPresenter != null) {
			mDeviceMediaInfoPresenter.release();
		}
		mDeviceMediaInfoPresenter = new DeviceMediaInfoPresenter(this);
		mDeviceMediaInfoPresenter.startWork();
	}
	
	/**
	 * Setting the presenter to null also makes stop() skip its stopPlay call.
	 */
	public void stopVideoBar() {
		TestXlog.i("DeviceMediaInfoPresenter", "remotemediaclient stopVideoBar");
		if (mDeviceMediaInfoPresenter != null) {
			mDeviceMediaInfoPresenter.release();
			mDeviceMediaInfoPresenter = null;
		}
		
	}
	
	public DeviceMediaInfoPresenter getMediaInfoPresenter() {
		return mDeviceMediaInfoPresenter;
	}
	
	
	/**
	 * Listeners are notified on the caller's thread; only the view update is posted to the main
	 * thread, and it is skipped when no holder exists.
	 */
	public void updateMediaInfoComplete(final StringPair mediaInfo) {
		for (RemoteMediaListener listener : mListeners) {
			listener.onRespMediainfo(mediaInfo);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MiniController.BottomViewHolder  holder = MiniController.getInstance().getViewHolder();
				if (holder != null) {
					holder.setUpMediaInfo(mediaInfo);
				}
			}
		});
	}
	public void updateVideoProgressInfo(final String progress) {
		for (RemoteMediaListener listener : mListeners) {
			listener.onRespPositionInfo(progress);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MiniController.BottomViewHolder  holder = MiniController.getInstance().getViewHolder();
				if (holder != null) {
					holder.setUpProgressInfo(progress);
				}
			}
		});
	}
	public void updateTransportInfo(final String transportState) {
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onRespTransportState(transportState);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MiniController.BottomViewHolder  holder = MiniController.getInstance().getViewHolder();
				if (holder != null) {
					holder.setUpTransportInfo(transportState);
				}
			}
		});
	}

	/**
	 * Reads the state the view holder last recorded, or returns null when there is no holder.
	 */
	public String getViewTransportState() {
		 MiniController.BottomViewHolder holder = MiniController.getInstance().getViewHolder();
		 if (holder != null) {
			 return holder.transportState;
		 }
		 return null;
	}
	public void clearMediaView() {
		// The nested post queues the clear behind every message already waiting on the main looper
		// when the outer runnable runs.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						MiniController.BottomViewHolder  holder = MiniController.getInstance().getViewHolder();
						if (holder != null) {
							holder.clearView();
						}
						
					}
				});
			}
		});
	}
	
}
