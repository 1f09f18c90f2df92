// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps what the game sets and reads back. Each update step runs the update handlers, then the
 * entity modifiers (a finished one is removed), then the children, unless updates are ignored.
 */
public class Entity implements IEntity {
	protected float mX, mY;
	protected float mRotation, mRotationCenterX, mRotationCenterY;
	protected float mScaleX = 1, mScaleY = 1, mScaleCenterX, mScaleCenterY;
	protected final Color mColor = new Color(1, 1, 1, 1);
	protected boolean mVisible = true;
	protected boolean mIgnoreUpdate;
	protected boolean mCullingEnabled;
	protected boolean mDisposed;
	protected int mZIndex;
	protected Object mUserData;
	protected IEntity mParent;
	protected final ArrayList<IEntity> mChildren = new ArrayList<>();
	protected final ArrayList<IEntityModifier> mModifiers = new ArrayList<>();
	protected final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<>();

	public Entity() {
	}

	public Entity(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	public void setX(final float pX) {
		this.mX = pX;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public float getRotation() {
		return this.mRotation;
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	public void setRotationCenter(final float pX, final float pY) {
		this.mRotationCenterX = pX;
		this.mRotationCenterY = pY;
	}

	public float getScaleX() {
		return this.mScaleX;
	}

	public void setScale(final float pScale) {
		this.setScale(pScale, pScale);
	}

	@Override
	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	public void setScaleCenter(final float pX, final float pY) {
		this.mScaleCenterX = pX;
		this.mScaleCenterY = pY;
	}

	public void setScaleCenterX(final float pX) {
		this.mScaleCenterX = pX;
	}

	public float getAlpha() {
		return this.mColor.getAlpha();
	}

	@Override
	public void setAlpha(final float pAlpha) {
		this.mColor.set(this.mColor.getRed(), this.mColor.getGreen(), this.mColor.getBlue(), pAlpha);
	}

	@Override
	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mColor.set(pRed, pGreen, pBlue, this.mColor.getAlpha());
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.mColor.set(pRed, pGreen, pBlue, pAlpha);
	}

	@Override
	public void setColor(final Color pColor) {
		this.mColor.set(pColor.getRed(), pColor.getGreen(), pColor.getBlue(), pColor.getAlpha());
	}

	public Color getColor() {
		return this.mColor;
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		this.mIgnoreUpdate = pIgnoreUpdate;
	}

	public void setCullingEnabled(final boolean pCullingEnabled) {
		this.mCullingEnabled = pCullingEnabled;
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	public Object getUserData() {
		return this.mUserData;
	}

	public void setUserData(final Object pUserData) {
		this.mUserData = pUserData;
	}

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pParent) {
		this.mParent = pParent;
	}

	public boolean hasParent() {
		return this.mParent != null;
	}

	/** Children in attach order (draw order); sortChildren orders them by z-index, stable. */
	@Override
	public synchronized void attachChild(final IEntity pEntity) {
		if (pEntity.getParent() != null) {
			throw new IllegalStateException("pEntity already has a parent!");
		}
		this.mChildren.add(pEntity);
		pEntity.setParent(this);
	}

	@Override
	public synchronized boolean detachChild(final IEntity pEntity) {
		final boolean removed = this.mChildren.remove(pEntity);
		if (removed) {
			pEntity.setParent(null);
		}
		return removed;
	}

	@Override
	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		return parent != null && parent.detachChild(this);
	}

	public synchronized int getChildCount() {
		return this.mChildren.size();
	}

	public synchronized IEntity getChildByIndex(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	public synchronized IEntity getFirstChild() {
		return this.mChildren.isEmpty() ? null : this.mChildren.get(0);
	}

	public void sortChildren() {
		this.sortChildren(true);
	}

	/** Orders the children by z-index, keeping attach order among equals (now, either way). */
	public synchronized void sortChildren(final boolean pImmediate) {
		Collections.sort(this.mChildren, (a, b) -> Integer.compare(a.getZIndex(), b.getZIndex()));
	}

	/** The scene position of this entity's centre, through its parents' positions. */
	public float[] getSceneCenterCoordinates() {
		// Only the parents' positions are added here, unlike AndEngine, whose scene coordinates
		// also follow rotation and scale.
		float x = this.mX + this.getWidth() / 2, y = this.mY + this.getHeight() / 2;
		for (IEntity p = this.mParent; p != null; p = p.getParent()) {
			x += p.getX();
			y += p.getY();
		}
		return new float[] {x, y};
	}

	public float getWidth() {
		return 0;
	}

	/** Translation by this entity's and its parents' positions (no rotation or scale). */
	public Transformation getLocalToSceneTransformation() {
		final float[] c = this.getSceneCenterCoordinates();
		return new Transformation().translate(c[0] - this.getWidth() / 2, c[1] - this.getHeight() / 2);
	}

	public float getHeight() {
		return 0;
	}

	@Override
	public synchronized void registerEntityModifier(final IEntityModifier pModifier) {
		this.mModifiers.add(pModifier);
	}

	public synchronized boolean unregisterEntityModifier(final IEntityModifier pModifier) {
		return this.mModifiers.remove(pModifier);
	}

	@Override
	public synchronized void clearEntityModifiers() {
		this.mModifiers.clear();
	}

	@Override
	public synchronized void registerUpdateHandler(final IUpdateHandler pHandler) {
		this.mUpdateHandlers.add(pHandler);
	}

	public synchronized boolean unregisterUpdateHandler(final IUpdateHandler pHandler) {
		return this.mUpdateHandlers.remove(pHandler);
	}

	@Override
	public synchronized void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	@Override
	public boolean isDisposed() {
		return this.mDisposed;
	}

	@Override
	public void dispose() {
		this.mDisposed = true;
	}

	/** One update step; handlers and listeners may change the lists, so copies are walked. */
	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if (!this.mIgnoreUpdate) {
			this.onManagedUpdate(pSecondsElapsed);
		}
	}

	protected void onManagedUpdate(final float pSecondsElapsed) {
		final IUpdateHandler[] handlers;
		final IEntityModifier[] modifiers;
		synchronized (this) {
			handlers = this.mUpdateHandlers.toArray(new IUpdateHandler[0]);
			modifiers = this.mModifiers.toArray(new IEntityModifier[0]);
		}
		for (final IUpdateHandler h : handlers) {
			h.onUpdate(pSecondsElapsed);
		}
		for (final IEntityModifier m : modifiers) {
			m.onUpdate(pSecondsElapsed, this);
			if (m.isFinished()) {
				this.unregisterEntityModifier(m);
			}
		}
		final IEntity[] children;
		synchronized (this) {
			children = this.mChildren.toArray(new IEntity[0]);
		}
		for (final IEntity c : children) {
			c.onUpdate(pSecondsElapsed);
		}
	}

	/**
	 * Empty in this stub, unlike AndEngine's Entity, whose reset restores position, rotation,
	 * scale, colour and visibility and resets its modifiers and children.
	 */
	@Override
	public void reset() {
	}
}
