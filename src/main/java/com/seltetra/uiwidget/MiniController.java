/*
 * Drives a bottom "now casting" bar whose holder is shared app-wide through a lazily created
 * singleton. setViews supplies the bar and its parent, and setUpVideoViewHolder builds a
 * BottomViewHolder and stores it as the bar's tag, where getViewHolder finds it. Callers push
 * string updates into that holder: media info (a title plus an "HH:MM:SS" duration), transport
 * state names and elapsed times. It mirrors them in the title, cover, progress bar and play/pause
 * buttons, and turns button clicks into pause or resume calls on the RemoteMediaClient. Since
 * setUpTransportInfo hides the bar while the title is empty, media info must be set before the
 * state can show it.
 */
package com.seltetra.uiwidget;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seltetra.CastMediaInfo;
import com.seltetra.cable.StringPair;
import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteMediaClient;
import com.seltetra.utils.TestXlog;
import com.seltetra.utils.ThreadHelper;

public class MiniController {
    public View mVideoBar;
    public View mVideoParent;
    public FragmentActivity mActivity;

    /**
     * Created on first getInstance call and kept, so every caller shares the same views and
     * activity fields.
     */
    static MiniController sMiniController;

    public static MiniController getInstance(){
        // Locking on the class keeps two threads from each creating an instance on first use.
        synchronized(MiniController.class){
            if(sMiniController == null){
                sMiniController = new MiniController();
            }
            return sMiniController;
        }
    }

    public void setViews(View videoBar,View videoParent){
        mVideoBar = videoBar;
        mVideoParent = videoParent;
    }

    public void onCreate(FragmentActivity activity){
        // The activity is stored before the layout check, so it is kept even when the bottom media
        // layout is absent.
        mActivity = activity;
        if(mActivity == null || mActivity.findViewById(R.id.layout_bottom_media) == null){
            return;
        }
    }

    // Converts "HH:MM:SS" or "MM:SS" into a number of seconds; anything else gives 0.
    public static int getIntLength(String lengthTimeStr) {
        if (TextUtils.isEmpty(lengthTimeStr)) {
            return 0;
        }
        String[] hms = lengthTimeStr.split(":");
        int totalSecond = 0;
        // A non-numeric field gives 0, so "01:xx:03" gives 0. For example, "01:02:03" gives 3723 and
        // "05:30" gives 330.
        try {
            if (hms.length == 3) {
                totalSecond = totalSecond + Integer.parseInt(hms[0])*60*60;
                totalSecond = totalSecond + Integer.parseInt(hms[1])*60;
                totalSecond = totalSecond + Integer.parseInt(hms[2]);
            } else if (hms.length == 2) {
                totalSecond = totalSecond + Integer.parseInt(hms[0])*60;
                totalSecond = totalSecond + Integer.parseInt(hms[1]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            totalSecond = 0;
        }
        return totalSecond;
    }


    public void setUpVideoViewHolder(RemoteMediaClient client){
        // Does nothing until setViews has given a bar; each call replaces the tag with a new
        // holder bound to the given client.
        if(mVideoBar!=null){
            BottomViewHolder viewHolder = new BottomViewHolder(client);
            viewHolder.initView(mVideoBar,mVideoParent);
            mVideoBar.setTag(viewHolder);
        }
    }

    public BottomViewHolder getViewHolder(){
        // Returns null before setUpVideoViewHolder has stored a holder.
        if( mVideoBar!=null && mVideoBar.getTag()!=null ){
            return (BottomViewHolder)mVideoBar.getTag();
        }else {
            return null;
        }
    }

    public static class BottomViewHolder implements View.OnClickListener{
        public RemoteMediaClient mRemoteMediaClient;
        public TextView mTvAuthor;
        public TextView mTvTitle;
        public ImageView mCover;
        public ProgressBar mProgressBar;
        public View mBtnPlay;
        public View mBtnPause;
        public View mViewParent;
        public View mRootView;
        /**
         * The last state name given to setUpTransportInfo, or the one set by a successful pause or
         * resume; onClick chooses its action from it.
         */
        public String transportState;
        /**
         * Raw elapsed time from setUpProgressInfo, sent with the resume call so playback continues
         * from there.
         */
        public String position = "00:00:00";

        public BottomViewHolder(RemoteMediaClient client){
            mRemoteMediaClient = client;
        }

        /**
         * Expects the bar to contain all the ids below; the cover is stretched to fill its bounds.
         */
        public void initView(View view,View parent) {
            mRootView = view;
            mViewParent = parent;
            mTvAuthor = (TextView) view.findViewById(R.id.media_author);
            mTvTitle = (TextView) view.findViewById(R.id.media_name);
            mCover = (ImageView) view.findViewById(R.id.iv_video_cover);
            mCover.setScaleType(ImageView.ScaleType.FIT_XY);
            mBtnPlay = view.findViewById(R.id.btn_play);
            mBtnPause = view.findViewById(R.id.btn_pause);
            mProgressBar = (ProgressBar)view.findViewById(R.id.bottom_progressbar);
        }

        /**
         * Shows or hides the bar and its parent together.
         */
        public void setParentVisibility(int value){
            mViewParent.setVisibility(value);
            mRootView.setVisibility(value);
        }

        /**
         * Resets every widget to its empty look and hides the bar.
         */
        public void clearView(){
            mTvAuthor.setText("");
            mTvTitle.setText("");
            mProgressBar.setProgress(0);
            mCover.setImageResource(R.drawable.cast_bg_avater);
            mBtnPlay.setVisibility(View.VISIBLE);
            mBtnPause.setVisibility(View.GONE);
            setParentVisibility(View.GONE);
        }

        public void setUpMediaInfo(final StringPair mediaInfo){
            // With no info the widgets are reset only if the bar is showing, and its visibility is
            // left as it is.
            if( mediaInfo == null) {
                if( mRootView.getVisibility() == View.VISIBLE){
                    mTvAuthor.setText("");
                    mTvTitle.setText("");
                    mProgressBar.setProgress(0);
                    mCover.setImageResource(R.drawable.cast_bg_avater);
                    mBtnPlay.setVisibility(View.VISIBLE);
                    mBtnPause.setVisibility(View.GONE);
                }
                return;
            }
            int totalSecond = getIntLength(mediaInfo.second);

            // A duration that is empty, "NOT_IMPLEMENTED" or parses to 0 (such as "00:00" or
            // "ab:cd") resets the widgets as above and leaves the bar hidden if it was hidden.
            if(TextUtils.isEmpty(mediaInfo.second) ||
                    "NOT_IMPLEMENTED".equals(mediaInfo.second) ||
                    totalSecond<=0) {
                if( mRootView.getVisibility() == View.VISIBLE){
                    mTvAuthor.setText("");
                    mTvTitle.setText("");
                    mProgressBar.setProgress(0);
                    mCover.setImageResource(R.drawable.cast_bg_avater);
                    mBtnPlay.setVisibility(View.VISIBLE);
                    mBtnPause.setVisibility(View.GONE);
                }
                return;
            }else{
                setParentVisibility(View.VISIBLE);
            }
            // Tapping the bar opens the remote dialog, detaching it first if it is already added;
            // the bar's context is cast to FragmentActivity here.
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TubiRemoteDialogFragment dialog = TubiRemoteDialogFragment.getInstance();
                    if (dialog.isAdded()){
                        dialog.detach((FragmentActivity) mRootView.getContext());
                    }
                    dialog.show(((FragmentActivity)mRootView.getContext()).getSupportFragmentManager(), "");
                }
            });

            if (mediaInfo != null) {
                int length = getIntLength(mediaInfo.second);
                // Current progress is kept unless it passes the new length; with progress 400 and
                // a "05:30" duration (330) it drops to 0. setMax runs first so the kept value
                // fits.
                int progress = mProgressBar.getProgress()>length?0:mProgressBar.getProgress();
                mProgressBar.setMax(length);
                mProgressBar.setProgress(progress);
                String name = mediaInfo.first;
                mTvTitle.setText(name);
                CastMediaInfo castMediaInfo = CastSessionManager.getInstance().getCurrentCastSession().getCastMediaInfo();
                // A remote cover is loaded only when the session's current media has the same name
                // as this title and a non-empty avatar URL; otherwise the default drawable is
                // shown, and Glide shows it while loading.
                if (castMediaInfo == null || !TextUtils.equals(name, castMediaInfo.name) || TextUtils.isEmpty(castMediaInfo.authorAvater)) {
                    mCover.setImageResource(R.drawable.cast_bg_avater);
                } else {
                    Glide.with(mTvTitle.getContext()).load(castMediaInfo.authorAvater).placeholder(R.drawable.cast_bg_avater).into(mCover);
                }
            } else {
                setParentVisibility(View.GONE);
            }

            // The holder itself handles both buttons, so onClick acts on transportState, not on
            // which button was tapped.
            mBtnPlay.setOnClickListener(this);
            mBtnPause.setOnClickListener(this);
        }

        public void setUpTransportInfo(String transportInfo){
            TestXlog.i("DeviceMediaInfoPresenter", "setup state is " + transportInfo);
            String name = mTvTitle.getText().toString();
            // The state is recorded even when the bar is hidden, so a later click still sees it.
            if( TextUtils.isEmpty(transportInfo) || TextUtils.isEmpty(name)){
                transportState = transportInfo;
                setParentVisibility(View.GONE);
                return;
            }
            transportState = transportInfo;
            // The bar is shown first; the STOPPED and NO_MEDIA_PRESENT branches hide it again.
            setParentVisibility(View.VISIBLE);

            if (TextUtils.equals("PLAYING", transportInfo)) {
                mBtnPlay.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);
            } else if( TextUtils.equals("STOPPED", transportInfo)){
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
                setParentVisibility(View.GONE);
            }else if( TextUtils.equals("NO_MEDIA_PRESENT", transportInfo)){
                // While no media is present the pause button is set up even though the bar is
                // hidden.
                mBtnPlay.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);
                setParentVisibility(View.GONE);
            }else {
                // Any other state, such as "PAUSED_PLAYBACK", shows the play button with the bar
                // visible.
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
            }
        }

        public void setUpProgressInfo(String relTime){
            // "00:01:30" moves the bar to 90; an unparseable time moves it to 0, while the raw
            // string is still stored.
            int totalSecond = getIntLength(relTime);
            mProgressBar.setProgress(totalSecond);
            this.position = relTime;
        }


        @Override
        public void onClick(View v) {
            TestXlog.i("DeviceMediaInfoPresenter","onClick state is " + transportState);
            // Clicks do nothing until a transport state is known; states other than the two
            // handled below are ignored.
            if( TextUtils.isEmpty(transportState) ){
                return;
            }
            if( TextUtils.equals(transportState,"PAUSED_PLAYBACK") ){
                // The resume call blocks, so it runs off the UI thread. The buttons flip right
                // away below and are flipped back on the main looper only if the call returns
                // false. transportState becomes PLAYING only if the call succeeds.
                ThreadHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = mRemoteMediaClient.goon(mRemoteMediaClient.getSessionDevice(),position);
                        if (ret) transportState = "PLAYING";
                        if(!ret){
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnPlay.setVisibility(View.VISIBLE);
                                    mBtnPause.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                mBtnPlay.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);
            }else if( TextUtils.equals(transportState,"PLAYING") ){
                // The blocking pause runs off the UI thread while the buttons flip at once to show
                // play. A false result flips them back on the main looper, and only success sets
                // the state to PAUSED_PLAYBACK, from the worker thread.
                ThreadHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = mRemoteMediaClient.pauseSync();
                        if (ret) transportState = "PAUSED_PLAYBACK";
                        if(!ret){
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnPlay.setVisibility(View.GONE);
                                    mBtnPause.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
            }
        }
    }
}
