/*
 * Uses reflection to turn an object's handled fields into Java source text, or into a
 * comma-separated description of an effect's numeric changes. generateScript wraps the result of
 * generateObj in a fop(...) call. generateObj hands each field from Tools.getAllFields to
 * generateFromField, which picks a literal form by matching text in Field.toGenericString() and
 * calls generateObj again for nested objects and arrays. generateDocChangingAttribs hands each
 * field to generateDocFromField, which keeps nonzero numeric fields that have a text id, scales
 * the value through EffectManager modifiers and formats it. Both paths use the same filters:
 * getIsNeedToHandle, isNotBanned and isValueNeedsLogging.
 */
package com.tellevan.strategylibrary

import android.graphics.Rect
import android.util.Log

import com.library.zts.ZTSPacket
import com.tellevan.strategylibrary.core.Lang
import com.tellevan.strategylibrary.core.Tools
import com.tellevan.strategylibrary.docs.DocHandler
import com.tellevan.strategylibrary.files.cache.FileObjPair
import com.tellevan.strategylibrary.unit.EffectManager

import java.lang.reflect.Field

import kotlin.math.floor
import kotlin.math.roundToInt

// Generates java source snippets that rebuild objects from their field values, and doc texts for effects.
object Generator {

    /**
     * Gates the Log.e calls for fields that produce no output; while it is false, those branches
     * log nothing.
     */
    val IS_LOGGED=false

    /**
     * Produces one statement; for example, type X, path a/b and time 5 give a newline and then
     * fop(EType.X, "a/b", 5, new C(){...}.call());. The path is inserted between quotes as it is,
     * so it must not contain a quote or a backslash.
     */
    fun generateScript(type: FileObjPair.EType, fileNamePath: String, lastmodified: Long, parsedObject:Any
    ):String {
        var clazzDataSource=generateObj(parsedObject)
        return "\n fop(EType.$type, \"$fileNamePath\", $lastmodified, $clazzDataSource);"
    }

    /**
     * Joins the non-empty descriptions of objToProc's fields with ", ". It returns an empty string
     * for a null object or when no field yields text. Each field writes to additionalData
     * (isInteger, and hpChangerPower for hp), so after the call these hold the values from the
     * last fields that set them.
     */
    fun generateDocChangingAttribs(objToProc:Unit?, ef: Const.EffectDef, caster: Unit, additionalData: DocHandler.AdditionalData):String {
        var filling=""
            if(objToProc!=null) {
                var clazz=objToProc::class.java
                var fieldNodes = Tools.getAllFields(null, clazz)
                for(ii in fieldNodes) {
                    var oldFilling=filling
                     var fieldToAppend= generateDocFromField(ii, objToProc, ef, caster, additionalData)
                    if(!ZTSPacket.isStrEmpty(fieldToAppend)) {
                        // The first non-empty piece is taken without a leading separator.
                        if(ZTSPacket.isStrEmpty(oldFilling))
                        {
                            filling=fieldToAppend
                        }   else {
                            filling = "$oldFilling, $fieldToAppend"
                        }
                    }
                }
        }
        return filling
    }


    /**
     * Emits a Java anonymous class C whose call() builds the object with a no-arg constructor,
     * assigns each emitted field on v, and returns v; a null object yields the literal null. For
     * the generated code to compile, the class needs an accessible no-arg constructor, and a type
     * C with a call() method must be in scope.
     */
    private fun generateObj(objToProc: Any?):String {

        if (objToProc!=null)
         {
            var clazz=objToProc::class.java
                var fieldNodes = Tools.getAllFields(null, clazz)
                var filling=""
                for(ii in fieldNodes) {
                    filling+=generateFromField(ii, objToProc, "v")
                }

                var simpleClazzName=clazz.simpleName

                simpleClazzName=classNameFormat(simpleClazzName)

                return  " new C(){public  " +
                        simpleClazzName + "  call() {" +
                        simpleClazzName + " v=new "+ simpleClazzName+"();" +

                        filling+
                        " return v;}}.call()"
            }

        return "null"
    }

    /**
     * Returns one assignment line for a field, or an empty string when the field is filtered out,
     * null, zero, false or of an unhandled type. The checks run in order on the generic-string
     * text, so the first match wins: simple primitives and wrappers, String, float, Rect,
     * String[], int[], other arrays, the listed enum types, and then any other object except lists
     * and sparse arrays.
     */
    private fun generateFromField(field: Field, parentObject: Any, variableName: String?):String {
        var filling=""
          var varPrefix=""
        if (variableName != null) {
            varPrefix="${variableName}."
        }

        // field.get runs only for fields that pass this modifier check.
        var isIgnorableField=!getIsNeedToHandle(field)
        if(!isIgnorableField) {
            var fval = field.get(parentObject)

            if (isNotBanned(field) &&  isValueNeedsLogging(field, fval)) {

                var fieldName=field.name

                // The leading space lets the space-delimited patterns match when the type is the
                // first token; for example, a package-private "int Foo.hp" becomes " int Foo.hp".
                var genericString = " " + field.toGenericString()

                if (isSimple(genericString)) {
                    filling = "\n " + varPrefix + fieldName + "=" + fval + ";"
                } else {
                    //string
                    if (genericString.contains(" java.lang.String ")) {
                        filling = "\n " + varPrefix + fieldName + "= \"" + fval + "\";"
                    }//float
                    else if (genericString.contains(" float ")) {
                        // The f suffix makes the literal a Java float; for example, 1.5 becomes
                        // v.speed=1.5f;.
                        filling = "\n " + varPrefix + fieldName + "=" + fval + "f;"
                    }//Rect
                    else if (genericString.contains("android.graphics.Rect")) {
                        var valToAppend = genRect(fval as Rect)

                        // appender starts from the empty filling, so the result is a single line
                        // of the form newline, prefix, name, "=", value, ";".
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    }//String[]
                    else if (genericString.contains("java.lang.String[]")) {
                        var valToAppend = genStringArray(fval)
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    }//int[]
                    else if (genericString.contains("int[]")) {
                        var valToAppend = genIntArray(fval)
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    }//other array
                    else if (genericString.contains("[]") && !genericString.contains("ESpecUnitAction")) {
                        var valToAppend = genArray(fval)
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    }
                    else if (genericString.contains("EFacingDirection")) {
                        // Enum values are written as Type plus toString(), so the generated text
                        // relies on toString() returning the constant name.
                        var valToAppend = "EFacingDirection.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //EUiVisualType
                    else if (genericString.contains("EUiVisualType")) {
                        var valToAppend = "EUiVisualType.${fval.toString()}"
                        filling = "\n " + varPrefix + fieldName + " = " + valToAppend + ";"
                    } //EImageDefShort
                    else if (genericString.contains("EImageDefShort")) {
                        var valToAppend = "EImageDefShort.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //EUnitSpriteFeatureTypes
                    else if (genericString.contains("EUnitSpriteFeatureTypes")) {
                        var valToAppend = "EUnitSpriteFeatureTypes.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //ETargetedLayers
                    else if (genericString.contains("ETargetedLayers")) {
                        var valToAppend = "ETargetedLayers.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //ESoundEvents
                    else if (genericString.contains("ESoundEvents")) {
                        var valToAppend = "ESoundEvents.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //ESubType
                    else if (genericString.contains("ESubType")) {
                        var valToAppend = "ESubType.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } //ERndProdScope
                    else if (genericString.contains("ERndProdScope")) {
                        var valToAppend = "ERndProdScope.${fval.toString()}"
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    }//other objects are recursed, except lists and sparse arrays
                    else if (
                        !(genericString.contains("ArrayList")
                            || genericString.contains("ESpecUnitAction")
                            || genericString.contains("SparseIntArray")
                            || genericString.contains("SparseIntArrayToGson"))
                    ) {
                        // Nested objects are expanded inline through generateObj, so the object
                        // graph reached this way must be acyclic for the recursion to end.
                        var valToAppend = generateObj(fval)
                        filling = appender(filling, varPrefix, fieldName, valToAppend)
                    } else {
                        // Lists, sparse arrays and ESpecUnitAction fields get no assignment, so
                        // the rebuilt object keeps whatever its no-arg constructor sets for them.
                        if (IS_LOGGED) {
                            Log.e("UNHANDLED", varPrefix + " " + fieldName + " = " + genericString + ";")
                        }
                    }

                }
            }
        } else {
            if (IS_LOGGED) {
                var fieldName=field.name

                var genericString = " " + field.toGenericString()
                Log.e("UNHANDLED NONEED", fieldName + " = " + genericString + ";")
            }
        }
        return filling
    }

    /**
     * Builds text such as "+5 <label>" for one numeric field. The label comes from the text id of
     * "lb_" plus the field name, so a field with no such id yields an empty string. Zero values,
     * non-numeric fields and filtered fields are dropped before any lookup.
     */
    private fun generateDocFromField(field: Field
                                     , effectAffectSample: Unit
                                     , ef: Const.EffectDef, caster: Unit, additionalData:DocHandler. AdditionalData
    ):String {
        var filling=""
          var varPrefix=""

        var isIgnorableField=!getIsNeedToHandle(field)
        if(!isIgnorableField) {
            var fval = field.get(effectAffectSample)

            if (isNotBanned(field) &&  isValueNeedsLogging(field, fval)
                && isFieldNumeric(field)) {

               // This is set before formatting so that getFormattedVal rounds long and int fields
               // to whole numbers.
               additionalData. isInteger=isFieldInteger(field)
                var fieldName=field.name
                var descName="lb_"+fieldName
                var docKey= Tools.getTextID(descName)
                var genericString = " " + field.toGenericString()
                // Negative values already carry their minus sign, so only the others get "+": -3
                // gives "-3" and 3 gives "+3". The sign is taken from the raw value, before any
                // modifier is applied.
                var prefix=if(isFieldNumeric(field) && fval.toString().contains("-")) "" else "+"
                if(docKey!=0) {
                    var docised= Lang.getString(docKey)
                    var alteredValueIfSpecHandled= alterValueIfSpecHandled(fieldName, fval, effectAffectSample, ef, caster)

                    // The scaled value of the hp field is passed back to the caller through
                    // additionalData.hpChangerPower.
                    if(ZTSPacket.cmpString(fieldName, "hp")){
                        additionalData.hpChangerPower=alteredValueIfSpecHandled.toString().toFloat()
                    }

                    var formattedVal=getFormattedVal(additionalData, alteredValueIfSpecHandled)

                    //percented handling.
                    if(ZTSPacket.cmpString(fieldName, "convertPossibility") || ZTSPacket.cmpString(fieldName, "convertResistance") )
                    {
                        formattedVal=getFormattedPercent(additionalData, alteredValueIfSpecHandled)
                    }
                    if(ZTSPacket.cmpString(fieldName, "hpMaxPercent") )
                    {
                        // hpMaxPercent holds a multiplier: 1.25 becomes (1.25-1)*100=25 and is
                        // shown as 25%.
                        formattedVal=getFormattedVal(additionalData, ((alteredValueIfSpecHandled.toString().toFloat()-1)*100))+"%"
                    }

                    // Later matches overwrite formattedVal, so the last rule that applies wins.
                    // convertResistance is formatted by getFormattedPercent above and again here,
                    // with the same result.
                    if(ZTSPacket.cmpString(fieldName, "bonusMending") || ZTSPacket.cmpString(fieldName, "bonusHealing") ||
                        ZTSPacket.cmpString(fieldName, "convertPossibilty") ||
                        ZTSPacket.cmpString(fieldName, "convertResistance")
                        || ZTSPacket.cmpString(fieldName, "powerRangePowerDrop") //multiplying there
                        ) {
                        formattedVal=getFormattedVal(additionalData
                            , alteredValueIfSpecHandled.toString().toFloat()*100)+"%"
                    }
                    // This value is already in percent units, so only the sign is appended.
                    if(ZTSPacket.cmpString(fieldName, "powerRangePenaltyPercent"))
                    {
                        formattedVal=formattedVal+"%"
                    }

                    // Float fields take the second branch, and long, int and double take isSimple;
                    // both produce the same text.
                    if(isSimple(genericString)) {
                        filling = "$prefix$formattedVal $docised"
                    }else //float
                        if (genericString.contains(" float ")) {
                            filling =  "$prefix$formattedVal $docised"
                    }
                     else {
                        if (IS_LOGGED) {
                            Log.e("DOC UNHANDLED", varPrefix + fieldName + " = " + genericString + ";")
                        }
                    }
                }
            }
        } else {
            if (IS_LOGGED) {
                var fieldName=field.name

                var genericString = " " + field.toGenericString()
                Log.e("DOC UNHANDLED NONEED", fieldName + " = " + genericString + ";")
            }
        }
        return filling
    }

    /**
     * Scales a fraction to a percent: 0.15 becomes 15 through getFormattedVal, then "15%".
     */
    private fun getFormattedPercent(additionalData: DocHandler.AdditionalData, fval: Any?): String {
        var formattedVal=getFormattedVal(additionalData, fval.toString().toFloat()*100)+"%"
        return formattedVal
    }

    /**
     * With isInteger set, the value is rounded to the nearest whole number. Otherwise it is
     * rounded to three decimals, and whole results drop their fraction: 2.34567 gives 2.346, while
     * 3.0002 gives 3.0 and then 3.
     */
    private fun getFormattedVal(additionalData: DocHandler.AdditionalData, fval: Any?): String {
        var formattedVal:String
if(additionalData.isInteger)
{
    formattedVal=fval.toString().toFloat().roundToInt().toString()
} else {

        var val1k=fval.toString().toFloat()
        var roundedVal=Math.round(val1k *1000)/1000.0f
        formattedVal=roundedVal.toString()
   if(roundedVal==floor(roundedVal.toDouble()).toFloat())
   {
       formattedVal=Math.round(roundedVal).toString()
   }
}
        return formattedVal
    }

    /**
     * EffectManager.getFieldModifiers fills mods from the caster and ef. When it reports a change,
     * the value becomes value*m+addendum, and an amount factor above 1 multiplies it further: 10
     * with m=1.5, addendum 2 and factor 2 gives (10*1.5+2)*2=34. With neither change, the original
     * value is returned with its original type.
     */
    private fun alterValueIfSpecHandled(fname: String, fval: Any?, effectAffectSample: Unit, ef: Const.EffectDef, caster: Unit): Any? {

        var calculatedVal=fval;
        var mods=EffectManager.Modifiers(0.0f, 1.0f)
        EffectManager.getFieldModifiers(mods, caster, ef)

        // The amount factor starts from the affected object with a base of 1 and is then adjusted
        // for the caster.
        var amountModifier=EffectManager.getFieldAmountModifier(effectAffectSample, 1, (ef))
        var amountModifierByCaster=EffectManager.getFieldAmountModifierByCaster(caster, ef, amountModifier)

        if(mods.hasChange() || amountModifierByCaster>1) {
            var modVal=fval.toString().toFloat()
            if(mods.hasChange()) {
                modVal=modVal * mods.m + mods.addendum;
            }
            if(amountModifierByCaster>1) {
                modVal=modVal* amountModifierByCaster;
            }

            calculatedVal=modVal;
        }
        return calculatedVal
    }

    private fun appender(filling1: String, prefixing: String, fname: String, toAppend: String):String {
        return filling1+"\n"+prefixing+fname+"="+toAppend+";"
    }

    /**
     * Decides whether a value is emitted. Null never is, numeric fields only when nonzero, and
     * boolean fields only when true; values of any other type pass. The numeric result is passed
     * to the boolean check as its default.
     */
    private fun isValueNeedsLogging(field: Field, fval: Any?):Boolean {
        if(fval==null) return false;

        val isBooleanOne = isNumericNeedsLogging(field, fval, true)
       return isBoolNeedsLogging(field, fval, isBooleanOne)
    }

    private fun isNumericNeedsLogging(field: Field, fval: Any?, resultIn:Boolean):Boolean {
        var res=resultIn;
        if(isFieldNumeric(field)) {
            // fval arrives boxed and == on Any uses equals, where Int 0 does not equal 0L or 0.0,
            // so each boxed zero type is compared separately.
            var isZero=(fval==0 || fval==0f || fval==0.0f || fval==0L || fval==0.0);
            res=!isZero
        }
    return res;
        }

    private fun isFieldNumeric(field:Field):Boolean {
        var type=field.type
        // Matches primitive long, float, int and double through the TYPE constant or the type
        // name, and boxed Integer through Int::class.javaObjectType; boxed Long, Float and Double
        // do not match.
        var res=type== java.lang.Long.TYPE|| type.name=="long"
                || type== java.lang.Float.TYPE||type.name=="float"
                || type==Int::class.javaObjectType||type.name=="int"
                || type== java.lang.Double.TYPE||type.name=="double"
        return res;
    }

    private fun isFieldInteger(field:Field):Boolean {
        var type=field.type
        // Uses the same matching, limited to long and int, so float and double fields get decimal
        // formatting.
        var res=
                type== java.lang.Long.TYPE||type.name=="long"
                        || type==Int::class.javaObjectType||type.name=="int"
        return res;
    }

    private fun isBoolNeedsLogging(field: Field, fval: Any?, resultIn:Boolean): Boolean {
        var res=resultIn;
        var type=field.type
        // Only a primitive boolean field changes the result here, replacing the numeric default
        // with whether the value is true.
        if(type== java.lang.Boolean.TYPE || type.name=="boolean" ) {
                //only true booleans are logged
                var isTrue=(fval==true);
                res=isTrue
        }
        return res;
    }

    /**
     * Builds an array initializer from the runtime class name: a Foo[] holding two objects gives
     * new Foo[]{...} with two nested C(){...}.call() entries, and null elements appear as null.
     * fval must be an object array for the cast to succeed.
     */
    private fun genArray(fval: Any?): String {

        if( fval!=null) {
            var name = fval::class.java.simpleName
            name=classNameFormat(name)


            var objArrey=fval as Array<Any>
            var toCombine = ""
            for (cls in objArrey) {
                var res = generateObj(cls)
                toCombine += ",$res"
            }
            toCombine = chopComma(toCombine)
            return " new $name{$toCombine}"
        }
        return "$fval"
    }

    /**
     * Emits a constructor call in left, top, right, bottom order, for example new Rect(0, 0, 10,
     * 20).
     */
    private fun genRect(rect: Rect): String {
        return "new Rect(" + rect.left.toString() + ", " +
                rect.top.toString() + ", " + rect.right.toString() +
                ", " + rect.bottom.toString() + ")"
    }

    /**
     * Quotes each element without escaping it; for example, a and b give new String[]{"a","b"}.
     */
    private fun genStringArray(fval: Any?): String {
        if(fval!=null) {
            //those are strings, so we add the quotes
            var objArrey = fval as Array<String>
            var toCombine = ""
            var leng = objArrey.size
            for (i in 0 until leng) {
                toCombine += ",\"" + objArrey[i] + "\""
            }
            toCombine = chopComma(toCombine)
            return "new String[]{$toCombine}"
        }
        return "$fval"
    }

    /**
     * Writes the elements in order; for example, 1 and 2 give new int[]{1,2}.
     */
    private fun genIntArray(fval: Any?): String {
        if(fval!=null) {

            var objArrey = fval as IntArray
            var toCombine = ""
            for(valTodo in objArrey){
                toCombine += ",$valTodo"
            }
            toCombine = chopComma(toCombine)
            return "new int[]{$toCombine}"
        }
        return "$fval"
    }

    /**
     * Drops the first character, which is the comma the array builders put before each element:
     * ",1,2" gives "1,2". An empty string, from an empty array, is returned unchanged and gives
     * {}.
     */
    private fun chopComma(bonusesConcat: String): String {
        var bonusesConcat1 = bonusesConcat
        if (bonusesConcat.length > 0) {
            bonusesConcat1 = bonusesConcat.substring(1)
        }
        return bonusesConcat1
    }


    private fun classNameFormat(name: String): String {
        // Replaces every $ with a dot, so a name such as Outer$Inner can be written as a Java type
        // reference.
        return name.replace("$", ".")
    }

    // only non-private, non-transient, non-final, non-static and non-enum-constant fields are handled
    private fun getIsNeedToHandle(field:Field):Boolean
    {
        // Modifiers are detected by substring in toGenericString(), where each modifier word is
        // followed by a space.
        var genericString = field.toGenericString()
        var isTransient=genericString.contains("transient ");
        var isPrivate=genericString.contains("private ");
        var isFinal=genericString.contains("final ");

        var isStatic=genericString.contains("static ");
        var isEnumConstant=field.isEnumConstant;
        return !isPrivate && !isTransient && !isEnumConstant && !isFinal && !isStatic;
    }

    private fun isNotBanned(field:Field):Boolean {
        var genericString = field.toGenericString()

        // Fields whose generic string mentions transformOnDie or className are skipped in both
        // outputs; the match covers the type text as well as the field name.
        return     !(genericString.contains("transformOnDie")
                || genericString.contains("className")
                )
    }

    /**
     * Expects the leading-space form built by the callers, since each pattern has spaces on both
     * sides: " public int Foo.hp" matches " int ", while "int[]" does not. Boxed Long and Float
     * are not listed here.
     */
    private fun isSimple(text:String): Boolean {
        return text.contains(" java.lang.Integer ")
                || text.contains(" java.lang.Boolean ")
                || text.contains(" java.lang.Double ")
                || text.contains(" int ")
                || text.contains(" boolean ")
                || text.contains(" double ")
                || text.contains(" long ")
    }



}
