package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;

/**
 * A thread that, once started, completes a unit animation outside the calling thread. run notifies
 * the listener with a null modifier and item, then hands the stored sprite, prior visibility,
 * executing unit, target row and column, task and observed flag to Ui.postBasicTaskAminFinish, in
 * that order.
 */
class UiAnimationFinishThread2 extends Thread {
	final IEntityModifier.IEntityModifierListener listener;
	final AnimatedSprite actSprite;
	final Ui.UiUnit.Sprites actSpriteUnit;
	final boolean oldVisibility;
	final Ui.UiUnit uiUnitExecutor;
	final int toRow;
	final int toColumn;
	final BasicTaskToPost bt;
	final boolean isObserved;
	final Ui ui;

	UiAnimationFinishThread2(Ui ui, IEntityModifier.IEntityModifierListener listener,  AnimatedSprite actSprite, Ui.UiUnit.Sprites actSpriteUnit, boolean oldVisibility, Ui.UiUnit uiUnitExecutor, int toRow, int toColumn, BasicTaskToPost bt, boolean isObserved) {
		this.ui = ui;
		this.listener = listener;
		this.actSprite = actSprite;
		this.actSpriteUnit = actSpriteUnit;
		this.oldVisibility = oldVisibility;
		this.uiUnitExecutor = uiUnitExecutor;
		this.toRow = toRow;
		this.toColumn = toColumn;
		this.bt = bt;
		this.isObserved = isObserved;
	}

	@Override
	public void run(){
		listener.onModifierFinished(null, null);	
		ui.postBasicTaskAminFinish(actSprite, actSpriteUnit,  oldVisibility, uiUnitExecutor, toRow, toColumn, bt, isObserved);
	}
}
