/*
 * Classifies a unit's actions. An ActionType holds an array of EAction values, and each public
 * query scans it and returns true as soon as one entry falls in the asked category:
 * enemy-targeted, ally-targeted, summon or animate-corpse. A null or empty array makes every query
 * return false.
 */
package com.tellevan.strategylibrary;

public class ActionType
{
    public enum EAction
    {
        E_ATTACK_SIEGE,
        E_ATTACK_UNITS,
        E_NEG_HP,
        E_NEG_ARMOR,
        E_NEG_POWER,
        E_NEG_MOVEMENT,
        E_NEG_DISABLE,
        E_ATTACK_AREA_SIEGE,
        E_ATTACK_AREA_UNITS,
        E_CONVERT,
        E_AURA,

        A_HEAL,
        A_POS_HP,
        A_POS_ARMOR,
        A_POS_POWER,
        A_POS_MOVEMENT,
        A_AURA,
        
        SUMMON,
        ANIMATE_CORPSE,
    }

    /**
     * Only the E_ values count as aimed at an enemy. SUMMON, ANIMATE_CORPSE and all A_ values
     * return false here.
     */
    private boolean isOnEnemy(EAction t)
    {
        switch (t)
        {
            case E_ATTACK_SIEGE:
            case E_ATTACK_UNITS:
            case E_NEG_HP:
            case E_NEG_ARMOR:
            case E_NEG_POWER:
            case E_NEG_MOVEMENT:
            case E_NEG_DISABLE:
            case E_ATTACK_AREA_SIEGE:
            case E_ATTACK_AREA_UNITS:
            case E_CONVERT:
            case E_AURA:        return true;
            default:            return false;
        }
    }
    
    /**
     * Only the six A_ values count as ally-targeted, so an array mixing E_ and A_ entries answers
     * true to both onEnemy and onAlly.
     */
    private boolean isOnAlly(EAction t)
    {
        switch (t)
        {
            case A_HEAL:
            case A_POS_HP:
                case A_POS_ARMOR:
                case A_POS_POWER: 
                case A_POS_MOVEMENT: 
                case A_AURA: return true;
                default: return false;
        }
    }
    
    public boolean onEnemy()
    {
        if (actions!=null)
        {
            for (EAction ea : actions)
            {
                if (isOnEnemy(ea)) return true;
            }
        }
        
        return false;
    }

    public boolean onAlly()
    {
        if (actions!=null)
        {
            for (EAction ea : actions)
            {
                if (isOnAlly(ea)) return true;
            }
        }
        
        return false;
    }

    public boolean summon()
    {
        if (actions!=null)
        {
            for (EAction ea : actions)
            {
                if (ea==EAction.SUMMON) return true;
            }
        }
        
        return false;
    }

    public boolean animateCorpse()
    {
        if (actions!=null)
        {
            for (EAction ea : actions)
            {
                if (ea==EAction.ANIMATE_CORPSE) return true;
            }
        }
        
        return false;
    }
    
    /**
     * The constructor stores the given array reference without copying it, and the field is
     * public, so the queries see any later change to it.
     */
    public EAction actions[];
    
    public ActionType(EAction[] actions)
    {
        this.actions = actions;
    }
}
