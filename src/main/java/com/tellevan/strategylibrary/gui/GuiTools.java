package com.tellevan.strategylibrary.gui;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class GuiTools
{

  /**
   * Draws a rectangle from 4 line segments. The line segments are automatically attached to the parent entity, also it is possible to update them. 
   * @param lines if NULL , then creates a new object with Lines, else just updates it. If not NULL, then lines have to be already attached to the parent
   * @return the lines of the rectangle
   */
  public static Line[] drawRect(float x1, float y1, float x2, float y2, float lineThickness, float red, float green, float blue, Line[] lines, Entity parentEntity, VertexBufferObjectManager pVertexBufferObjectManager)
  {
    boolean isNewLines = lines == null;
    if(isNewLines) lines = new Line[4];
    
    if(isNewLines)
    {
      // Lines are stored in the order top, right, bottom, left. The update branch relies on that
      // same order.
      lines[0] = new Line(x1, y1, x2, y1, lineThickness, pVertexBufferObjectManager);
      lines[1] = new Line(x2, y1, x2, y2, lineThickness, pVertexBufferObjectManager);
      lines[2] = new Line(x2, y2, x1, y2, lineThickness, pVertexBufferObjectManager);
      lines[3] = new Line(x1, y2, x1, y1, lineThickness, pVertexBufferObjectManager);
    }
    else //Just update position
    {
      lines[0].setPosition(x1, y1, x2, y1);
      lines[1].setPosition(x2, y1, x2, y2);
      lines[2].setPosition(x2, y2, x1, y2);
      lines[3].setPosition(x1, y2, x1, y1);
    }
      
    for(Line line : lines)
    {
      line.setColor(red, green, blue);
      if(isNewLines)
        parentEntity.attachChild(line);
      else
        line.setVisible(true);
    }
    return lines;
  }

  /**
   * Makes the indicator sprite blink to get player's attention.
   * @param maxAlpha
   */
  public static void startIndicatorBlinking(AnimatedSprite attentionIndicator, float maxAlpha)
  {
    // Clearing first keeps repeated calls from stacking several blink loops on the same sprite.
    stopIndicatorBlinking(attentionIndicator);
    
    // One cycle fades from maxAlpha to 0 in 0.3 s, back to maxAlpha in 0.3 s, then holds for 0.2
    // s. That is 0.8 s per cycle, repeated endlessly.
    attentionIndicator.registerEntityModifier(new LoopEntityModifier
    (
      new SequenceEntityModifier
      (
          new AlphaModifier(0.3f, maxAlpha, 0f),
          new AlphaModifier(0.3f, 0f, maxAlpha),
          new DelayModifier(0.2f)
      )));
  }

  /**
   * Makes the indicator stop blinking 
   */
  public static void stopIndicatorBlinking(AnimatedSprite attentionIndicator)
  {
    // This removes every entity modifier on the sprite, not only the blink loop.
    attentionIndicator.clearEntityModifiers();    
  }
 }
