// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity;

import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.util.color.Color;

/** An item of the scene tree: keeps its place, looks, children, modifiers and update handlers. */
public interface IEntity extends IUpdateHandler {
	float getX();

	float getY();

	void setPosition(float pX, float pY);

	float getRotation();

	void setRotation(float pRotation);

	void setScale(float pScaleX, float pScaleY);

	void setAlpha(float pAlpha);

	void setColor(float pRed, float pGreen, float pBlue);

	void setColor(Color pColor);

	boolean isVisible();

	void setVisible(boolean pVisible);

	IEntity getParent();

	void setParent(IEntity pParent);

	int getZIndex();

	void attachChild(IEntity pEntity);

	boolean detachChild(IEntity pEntity);

	boolean detachSelf();

	void registerEntityModifier(IEntityModifier pModifier);

	void clearEntityModifiers();

	void registerUpdateHandler(IUpdateHandler pHandler);

	void clearUpdateHandlers();

	boolean isDisposed();

	void dispose();
}
