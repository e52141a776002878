package com.dalvato.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Flips between two child screens with a Y-axis rotation in two halves. The first half turns the
 * container edge-on, the listener swaps the screens, and the second half turns it back to face the
 * user.
 */
public class MyViewSwitcher
{
	public interface ViewSwitcherEvent
	{
		void showView(int a_ScreenNumber);

		void hideView(int a_ScreenNumber);
	}

	private ViewSwitcherEvent	mViewSwitcherEvent;
	private ViewGroup			mMainView;
	/**
	 * Any starting screen value other than 1 leaves this false, which starts with the second view.
	 */
	private boolean				mShowView1	= false;

	/**
	 * Tells if the first view is the one currently shown
	 */
	public boolean isFirstView()
	{
		return mShowView1;
	}

	/**
	 * Constructor
	 * 
	 * @param a_ScreenVisible
	 *            : 1 if the first screen should be visible, 2 if second view
	 *            should be visible at start
	 */
	public MyViewSwitcher(ViewGroup a_MainView, ViewSwitcherEvent a_ViewSwitcherEvent, int a_ScreenVisible)
	{
		mMainView = a_MainView;
		mViewSwitcherEvent = a_ViewSwitcherEvent;

		if (a_ScreenVisible == 1)
		{
			mShowView1 = true;
		}

		// Keeps drawing caches during animations so the 3D rotation does not rebuild them on every
		// frame.
		mMainView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
	}

	/**
	 * Switch view with a rotation effect
	 */
	public void switchView()
	{
		// Leaving view 1 turns backwards from 360 to 270 degrees, and leaving view 2 turns
		// forwards from 0 to 90 degrees, so the two transitions spin in opposite directions. This
		// flag flips at once, before the animation ends.
		if (mShowView1)
		{
			applyRotation(true, 360, 270);
			mShowView1 = false;
		}
		else
		{
			applyRotation(false, 0, 90);
			mShowView1 = true;
		}
	}

	private void applyRotation(boolean a_Screen1, float a_Start, float a_End)
	{
		// Find the center of the container
		final float centerX = mMainView.getWidth() / 2.0f;
		final float centerY = mMainView.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(a_Start, a_End, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		// Fill-after keeps the view edge-on until the second half starts; without it the old
		// screen would flash back for a frame.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(a_Screen1));

		mMainView.startAnimation(rotation);
	}

	/**
	 * This class listens for the end of the first half of the animation. It then
	 * posts a new action that effectively swaps the views when the container is
	 * rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener
	{

		private final boolean	mShowView1;

		private DisplayNextView(boolean a_Screen1)
		{
			mShowView1 = a_Screen1;
		}

		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			// The swap is posted instead of run here, so it happens after the animation callback
			// has returned.
			mMainView.post(new SwapViews(mShowView1));
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second half
	 * of the animation.
	 */
	private final class SwapViews implements Runnable
	{

		private final boolean	mShowView1;

		public SwapViews(boolean a_Screen1)
		{
			mShowView1 = a_Screen1;
		}

		public void run()
		{
			final float centerX = mMainView.getWidth() / 2.0f;
			final float centerY = mMainView.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// A true value came from the branch that leaves view 1, so this shows screen 2. The
			// second half then finishes the turn (90 to 0, or 270 to 360) with the depth shrinking
			// back to 0.
			if (mShowView1)
			{
				mViewSwitcherEvent.hideView(1);
				mViewSwitcherEvent.showView(2);
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}
			else
			{
				mViewSwitcherEvent.hideView(2);
				mViewSwitcherEvent.showView(1);
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mMainView.startAnimation(rotation);
		}
	}

	/**
	 * An animation that rotates the view on the Y axis between two specified
	 * angles. This animation also adds a translation on the Z axis (depth) to
	 * improve the effect.
	 */
	public static class Rotate3dAnimation extends Animation
	{

		private final float		mFromDegrees;
		private final float		mToDegrees;
		private final float		mCenterX;
		private final float		mCenterY;
		private final float		mDepthZ;
		private final boolean	mReverse;
		private Camera			mCamera;

		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by its
		 * start angle and its end angle. Both angles are in degrees. The rotation
		 * is performed around a center point on the 2D space, definied by a pair
		 * of X and Y coordinates, called centerX and centerY. When the animation
		 * starts, a translation on the Z axis (depth) is performed. The length of
		 * the translation can be specified, as well as whether the translation
		 * should be reversed in time.
		 * 
		 * @param a_FromDegrees
		 *            the start angle of the 3D rotation
		 * @param a_ToDegrees
		 *            the end angle of the 3D rotation
		 * @param a_CenterX
		 *            the X center of the 3D rotation
		 * @param a_CenterY
		 *            the Y center of the 3D rotation
		 * @param a_DepthZ
		 *            the depth of the translation on the Z axis
		 * @param a_Reverse
		 *            true if the translation should be reversed, false otherwise
		 */
		public Rotate3dAnimation(float a_FromDegrees, float a_ToDegrees, float a_CenterX,
								 float a_CenterY, float a_DepthZ, boolean a_Reverse)
		{

			mFromDegrees = a_FromDegrees;
			mToDegrees = a_ToDegrees;
			mCenterX = a_CenterX;
			mCenterY = a_CenterY;
			mDepthZ = a_DepthZ;
			mReverse = a_Reverse;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// A new Camera is created on each initialize, so the same animation object can be
			// started again.
			mCamera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			final float fromDegrees = mFromDegrees;
			// This is a linear interpolation of the angle. With from = 0, to = 90 and t = 0.5, the
			// angle is 45 degrees.
			final float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;

			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			camera.save();
			if (mReverse)
			{
				// With reverse set, depth grows from 0 to mDepthZ; otherwise it shrinks from
				// mDepthZ to 0.
				camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
			}
			else
			{
				camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Moves the pivot to the centre: the point is shifted so the centre is at the origin,
			// rotated, and shifted back.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
