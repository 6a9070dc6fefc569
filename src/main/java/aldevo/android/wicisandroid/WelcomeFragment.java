/*
 * Shows a welcome screen whose header and footer zoom in half a second after the view is created.
 * On either button it hands over to the injected GpsPositionFragment and removes itself.
 * onViewCreated wires the views through initComponents and schedules the zoom on a Timer; the
 * timer thread only loads the animation and leaves every view change to the Handler. onClick
 * builds one transaction that adds the GPS fragment, updates the host activity's tabs, toolbar and
 * splash container, then commits a second transaction that removes this fragment. onDestroy
 * cancels the timer.
 */
package aldevo.android.wicisandroid;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = WelcomeFragment.class.getSimpleName();

	/**
	 * A single injected instance, which both buttons add to fl_main_container.
	 */
	@Inject
	GpsPositionFragment gpsPositionFragment;

	Button btn_pair, btn_start;

	ImageView iv_welcome;

	LinearLayout ll_header, ll_footer;

	Timer timer;

	/**
	 * Created along with the fragment, so posted runnables run on the looper of the thread that
	 * constructed it; the timer task uses it to reach the views from the Timer thread.
	 */
	Handler handler = new Handler();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.welcome_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		initComponents(view);

		// A new Timer is created each time the view is created, and only the latest one is kept
		// for onDestroy to cancel.
		timer = new Timer();

		// Start the zoom-in animation shortly after the view is created
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {

					// One Animation object is shared by the header, the footer and the activity's
					// tab footer, so all three zoom together.
					final Animation zoomin = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_in);

					// Posting moves startAnimation off the Timer thread onto the handler's thread.
					handler.post(new Runnable() {

						@Override
						public void run() {

							ll_header.startAnimation(zoomin);
							ll_footer.startAnimation(zoomin);
							mActivity.tl_footer.startAnimation(zoomin);

						}
					});

					// The shared animation makes the header and footer visible as the zoom begins;
					// the tab footer's visibility is not changed here.
					zoomin.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

							handler.post(new Runnable() {

								@Override
								public void run() {

									ll_header.setVisibility(View.VISIBLE);
									ll_footer.setVisibility(View.VISIBLE);
								}
							});

						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

				} catch (final Exception e) {

					// Any failure while loading or posting is printed, and the screen stays
					// unanimated.
					e.printStackTrace();
				}
			}
		}, 500);
	}

	/**
	 * Runs the same zoom as the delayed task, but at once and touching views directly, so it has
	 * to be called on the UI thread; it also makes the activity's tab footer visible when the
	 * animation starts.
	 */
	public void getZoomIn() {

		try {

			Animation zoomin = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_in);

			ll_header.startAnimation(zoomin);
			ll_footer.startAnimation(zoomin);
			mActivity.tl_footer.startAnimation(zoomin);

			zoomin.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

					ll_header.setVisibility(View.VISIBLE);
					ll_footer.setVisibility(View.VISIBLE);
					mActivity.tl_footer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void initComponents(View view) {

		iv_welcome = (ImageView) view.findViewById(R.id.iv_welcome);

		// The lite image is shown only when the activity is stripped and not subscribed; every
		// other combination gets the full image.
		if (mActivity.isStripped && !mActivity.isSubscribed)
			iv_welcome.setBackground(mActivity.getResources().getDrawable(R.drawable.welcome_lite));
		else
			iv_welcome.setBackground(mActivity.getResources().getDrawable(R.drawable.welcome_full));

		btn_pair = (Button) view.findViewById(R.id.btn_pair);
		btn_start = (Button) view.findViewById(R.id.btn_start);

		ll_header = (LinearLayout) view.findViewById(R.id.ll_header);
		ll_footer = (LinearLayout) view.findViewById(R.id.ll_footer);

		btn_pair.setOnClickListener(this);
		btn_start.setOnClickListener(this);
	}

	/**
	 * Both buttons make the same transition. btn_pair also sets startWithWearables, and the two
	 * cases call doNotRender on opposite sides of commit.
	 */
	@Override
	public void onClick(View v) {

		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		switch (v.getId()) {
			case R.id.btn_pair: {
				// Marks the first tab as selected, matching checkFirst(0) and showCurrentTab(0)
				// below.
				mActivity.selectedTabView(mActivity.tl_footer.getTabAt(0).getCustomView());

				fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				// The back-stack entry lets Back pop the GPS fragment off the container.
				fragmentTransaction
						.add(R.id.fl_main_container, gpsPositionFragment)
						.addToBackStack("aldevo.android.wicisandroid.GpsPositionFragment");

				fragmentTransaction.commit();
				gpsPositionFragment.doNotRender();

				mActivity.checkFirst(0);
				mActivity.showCurrentTab(0);
				// Only the pair path sets this flag; the start path leaves it as it was.
				mActivity.startWithWearables = true;
				mActivity.toolbar_header.setVisibility(View.VISIBLE);
				mActivity.fl_splash_container.setVisibility(View.GONE);
				mActivity.tl_footer.setVisibility(View.VISIBLE);

				break;
			}
			case R.id.btn_start: {
				mActivity.selectedTabView(mActivity.tl_footer.getTabAt(0).getCustomView());

				fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				fragmentTransaction
						.add(R.id.fl_main_container, gpsPositionFragment)
						.addToBackStack("aldevo.android.wicisandroid.GpsPositionFragment");

				gpsPositionFragment.doNotRender();
				fragmentTransaction.commit();

				mActivity.checkFirst(0);
				mActivity.showCurrentTab(0);
				mActivity.toolbar_header.setVisibility(View.VISIBLE);
				mActivity.fl_splash_container.setVisibility(View.GONE);
				mActivity.tl_footer.setVisibility(View.VISIBLE);

				break;
			}
		}
		// Runs for any click routed here, including ids that match neither case.
		// commitAllowingStateLoss is used so the removal is not refused if the activity has
		// already saved its state.
		fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling drops the zoom task if it has not run yet; a task that is already running
		// still finishes.
		if (timer != null) {

			timer.cancel();
		}
	}

}
