/*
 * Keeps a static registry that picks an animation for a unit by tags. Entries are stored by name
 * with prefix:value tags and parameter strings, and animFactory maps a method name to a
 * constructor of its animation class. getBestAnimation normalizes the query tags and groups them
 * by prefix. It keeps entries that cover every query prefix with at least one shared value or an
 * "any" wildcard, scores them by exact tag overlap, and returns a random one among the highest
 * scores. getAnimationObjectFromEntry then builds a fresh animation instance from the chosen
 * entry's method name, and AnimationEntry lazily parses its parameters into numeric
 * base-plus-random values or text values.
 */
package com.tellevan.strategylibrary.gui.animations;

import android.util.Log;

import androidx.core.util.Supplier;

import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AnimationTagManager {

    // ====================== KEYS (einheitlich, keine Duplikate) ======================
    public static String CASE_DIE = "case:die";
    /**
     * Tag keys in prefix:value form; matching groups tags by the text up to and including the
     * colon, so all case keys fall into the same case: group.
     */
    public static String CASE_ATTACK_TYPE = "case:atktype";
    public static String CASE_ATTACK = "case:attack";
    public static String CASE_PROJECTILE = "case:projectile";
    public static String CASE_TRAJECTORY = "case:trajectory";

    //comparison strings:
    public static String C_ANY_MATCH = "any";
    public static String C_DEFAULT_ATTACK_TYPE = "a:default";

    /**
     * Parameter names are the part before the colon in a parameter string. parseParams lowercases
     * names, so these constants must stay lowercase to be found.
     */
    public static final String PARAM_SPARKS = "sparks";
    public static final String PARAM_SMOKE = "smoke";
    public static final String PARAM_FIRE = "fire";
    public static final String PARAM_DUST = "dust";
    public static final String PARAM_EXPLOSION = "explosion";
    public static final String PARAM_LIFE = "life";
    public static final String PARAM_ROTATION = "rotation";
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_SCALE_TO = "scale";
    public static final String PARAM_TX = "tx"; //replacement texture
    public static final String PARAM_SPACING = "spacing"; ////partikel particle spacing
    public static final String PARAM_ARC_SEGMENTS = "segments";
    public static final String PARAM_ARC_HEIGHT = "maxheight";
    public static final String PARAM_ARC_HEIGHT_FACTOR = "hfactor";

    /**
     * Names in this set are stored as text instead of being parsed as floats; the static block
     * adds only tx.
     */
    public static Set<String> textParams = new HashSet<>();

    static{
        textParams.add(PARAM_TX);
    }


    //############################
    private AnimationTagManager() {
        // Throws so that the class stays a purely static utility.
        throw new AssertionError("No instances allowed");
    }

    /**
     * entries is keyed by customName, and animFactory by the methodName string; random is shared
     * by all tie-breaking shuffles.
     */
    private static final Map<String, AnimationEntry> entries = new HashMap<>();
    private static final Map<String, Supplier<AnimAny>> animFactory = new HashMap<>();
    private static final Random random = new Random();

    static{
        // Every animation class needs an entry here under the string used as its methodName;
        // otherwise getAnimationObjectFromEntry logs an error and returns null.
        animFactory.put("AnimDieShrinking", AnimDieShrinking::new);
        animFactory.put("AnimDiePlaneCrash", AnimDiePlaneCrash::new);
        animFactory.put("AnimDieExploding2", AnimDieExploding2::new);
        animFactory.put("AnimDieTankCrackedInHalf", AnimDieTankCrackedInHalf::new);
        animFactory.put("AnimDieShipBreak", AnimDieShipBreak::new);
        animFactory.put("AnimDieBuilding", AnimDieBuilding::new);
        animFactory.put("AnimDieBeamBurn", AnimDieBeamBurn::new);
        animFactory.put("AnimDieExplodeLowGravity", AnimDieExplodeLowGravity::new);
        animFactory.put("AnimDieFading", AnimDieFading::new);
        animFactory.put("AnimProjectileTrail", AnimProjectileTrail::new);
        animFactory.put("AnimTrajectory", AnimTrajectory::new);
    }

    // ====================== Interne kompakte Klasse ======================
    private static class ScoredAnimation {
        /**
         * Pairs an entry with its overlap score for the duration of one getBestAnimation call.
         */
        final AnimationEntry animEnrty;
        final int score;

        ScoredAnimation(AnimationEntry animEnrty, int score) {
            this.animEnrty = animEnrty;
            this.score = score;
        }
    }

    // ====================== Param Support ======================
    /**
     * Parameter-Format: "spacing:2.0" oder "spacing:2r1.5" (Base + Zufallsbereich).
     * Text-Parameter (z.B. "tx:missile_big") werden als Text gespeichert.
     */
    public static class AnimationEntry {
        private final  String methodName;
        private final  String customName;
        private final  Set<String> tags;
        private final  ArrayList<String> params;
        /**
         * Volatile so that double-checked locking in getParsedParams publishes the map safely; it
         * stays null until the first parameter lookup.
         */
        private transient volatile Map<String, ParamValue> parsedParams = null;

        /**
         * Tags and params are copied, and tags are wrapped as unmodifiable, so later changes by
         * the caller do not affect the entry. Tags are not normalized here; addAnimation does that
         * before calling.
         */
        public AnimationEntry(String methodName, String customName, Set<String> tags, ArrayList<String> params) {
            this.methodName = methodName;
            this.customName = customName;
            this.tags = Collections.unmodifiableSet(new HashSet<>(tags));
            this.params = new ArrayList<>(params);
        }


        /**
         * Prüft ob der Animation ein Parameter zugeordnet ist.
         *
         * @param paramName Name des Parameters (z.B. SPACING)
         * @return true wenn der Parameter existiert
         */
        public boolean hasParam(String paramName) {
            return getParsedParams().containsKey(paramName);
        }

        /**
         * Gibt den effektiven Wert eines Parameters zurück.
         * Base-Wert + Zufallswert zwischen 0 und RandomRange.
         *
         * @param paramName Name des Parameters
         * @return Effektiver Wert oder null wenn Parameter nicht existiert
         *
         * Beispiel:
         * -  entry.getEffectiveValue(SPACING) → z.B. 5.0 (ohne r)
         * -  entry.getEffectiveValue(SPACING) → z.B. 5.0 + random(0-3) (mit r3)
         */
        public Float getEffectiveValue(String paramName) {
            ParamValue pv = getParsedParams().get(paramName);
            if (pv == null) return null;
            // Example: "spacing:5r3" parses to base 5 and range 3, and each call returns a new
            // value in [5, 8). Without an r part the range is 0, so the result is always the base.
            return pv.base + (pv.randomRange * (float) Math.random());
        }

        /**
         * Gibt den effektiven Wert zurück oder einen Default-Wert.
         *
         * @param paramName  Name des Parameters
         * @param defaultValue Default-Wert falls Parameter nicht existiert
         * @return Effektiver Wert oder Default
         */
        public Float getEffectiveValueWithDefault(String paramName, float defaultValue) {
            // The default replaces only an absent parameter; a parameter that failed to parse is
            // also absent, so it falls back as well.
            Float value = getEffectiveValue(paramName);
            return value != null ? value : defaultValue;
        }

        /**
         * Gibt den Text-Wert eines Parameters zurück.
         * Nur für Parameter mit textValue (PARAM_TX).
         *
         * @param paramName Name des Parameters
         * @return Text-Wert oder null
         *
         * Beispiel:
         * -  entry.getTextualValue(PARAM_TX) → z.B. "missile_big"
         */
        public String getTextualValue(String paramName) {
            // Returns null only when the parameter is absent.
            ParamValue pv = getParsedParams().get(paramName);
            if (pv == null) return null;
            return pv.textValue;
        }

        /**
         * Gibt den kompletten ParamValue-Objekt zurück.
         * Für Debugging oder erweiterte Nutzung.
         *
         * @param paramName Name des Parameters
         * @return ParamValue oder null
         */
        public ParamValue getParamValue(String paramName) {
            return getParsedParams().get(paramName);
        }

        /**
         * Gibt den Base-Wert eines Parameters zurück (ohne Zufallswert).
         *
         * @param paramName Name des Parameters
         * @return Base-Wert oder null
         */
        public Float getBaseValue(String paramName) {
            ParamValue pv = getParsedParams().get(paramName);
            if (pv == null) return null;
            return pv.base;
        }

        /**
         * Gibt den RandomRange eines Parameters zurück.
         *
         * @param paramName Name des Parameters
         * @return RandomRange oder null
         */
        public Float getRandomRange(String paramName) {
            ParamValue pv = getParsedParams().get(paramName);
            if (pv == null) return null;
            return pv.randomRange;
        }


        /**
         * Lazy-Initialisierung mit Double-Checked Locking für Thread-Safety.
         */
        private Map<String, ParamValue> getParsedParams() {
            // Only the first callers contend for the lock, and the map is parsed once; later reads
            // skip the synchronized block.
            if (parsedParams == null) {
                synchronized (this) {
                    if (parsedParams == null) {
                        parsedParams = parseParams(params);
                    }
                }
            }
            return parsedParams;
        }

        /**
         * Parsed die Parameter-String-Liste in eine Map.
         * Unterstützt:
         * - Numerische Parameter: "life:0.5" oder "life:2.0r0.5"
         * - Text-Parameter: "tx:missile_big"
         *
         * Text-Parameter werden durch textParams-Set identifiziert.
         */
        private static Map<String, ParamValue> parseParams(List<String> paramList) {
            Map<String, ParamValue> map = new HashMap<>();
            for (String p : paramList) {
                // Null or blank strings are skipped, as are strings with no colon; a repeated name
                // overwrites the earlier value.
                if (p == null || p.trim().isEmpty()) continue;
                // A split limit of 2 keeps any further colons in the value, so "tx:a:b" yields the
                // value "a:b".
                String[] parts = p.split(":", 2);
                if (parts.length != 2) continue;

                // The name is lowercased, but the value is only trimmed, so text values keep their
                // case.
                String paramName = parts[0].trim().toLowerCase();
                String valuePart = parts[1].trim();
                if (textParams.contains(paramName)) { //text value;
                    map.put(paramName, new ParamValue(paramName, valuePart));
                } else try { //numeric value
                    float base = 0f;
                    float random = 0f;

                    // "2.0r0.5" → base=2.0, random=0.5
                    if (valuePart.contains("r")) {
                        // Any r splits the base from the range; for example, "2.0r0.5" gives base
                        // 2.0 and range 0.5. If either side is not a number, NumberFormatException
                        // drops the whole parameter.
                        String[] vp = valuePart.split("r", 2);
                        base = Float.parseFloat(vp[0].trim());
                        random = Float.parseFloat(vp[1].trim());
                    } else {
                        base = Float.parseFloat(valuePart);
                    }
                    map.put(paramName, new ParamValue(paramName, base, random));
                } catch (NumberFormatException e) {
                    // Ungültigen Param überspringen
                }
            }
            return map;
        }

        /**
         * Interne Klasse für einen geparsten Parameter-Wert.
         * Speichert paramName, base, randomRange und textValue.
         * Immutable nach Konstruktion.
         */
        public static final class ParamValue {
            public final String paramType;
            public final float base;
            public final float randomRange;
            public final String textValue;

            private ParamValue(String pt, float i, float rr) {
                this.paramType = pt;
                this.base = i;
                this.randomRange = rr;
                this.textValue = "";
            }

            public ParamValue(String pt, String txt) {
                this.paramType = pt;
                this.textValue = txt;
                this.base = 0f;
                this.randomRange = 0f;
            }

            /**
             * Prüft ob der Parameter Zufälligkeit hat.
             * Auch für Text-Parameter (dann immer false, da randomRange=0).
             */
            public boolean hasRandomness() {
                // Ranges at or below 1e-4 count as no randomness; toString uses the same
                // threshold.
                return this.randomRange > 1e-4f; // Vermeide Float-Precision-Probleme
            }

            @Override
            public String toString() {
                // Prints one decimal, for example "life:0.9", or "life:0.9 + random(0.3)" when a
                // range is present.
                if (randomRange <= 1e-4f) {
                    return String.format("%s:%.1f", paramType, base);
                }
                return String.format("%s:%.1f + random(%.1f)", paramType, base, randomRange);
            }
        }
    }

    /**
     * Stores the params list passed in as-is, while its tags are copied into an unmodifiable set.
     */
    public static class AnimationEntryX {
        final String name;
        final Set<String> tags;
        final ArrayList<String> params;

        AnimationEntryX(String name, Set<String> tags, ArrayList<String> p) {
            this.name = name;
            this.tags = Collections.unmodifiableSet(new HashSet<>(tags));
            this.params = p;
        }
    }

    /**
     * Returns the sorted, de-duplicated tags of all registered entries. A prefix without a colon
     * gets one appended, so "t" matches "t:missile_big" but not "type:x"; a null or empty prefix
     * returns every tag.
     */
    public static  ArrayList<String> getAllTags(String exactPrefix) {
        if (!Tools.isStrEmpty(exactPrefix) && !exactPrefix.contains(":")) exactPrefix += ":";
        Set<String> unique = new HashSet<>();
        for (AnimationEntry en : entries.values()) {
            for (String t : en.tags) {
                if (Tools.isStrEmpty(exactPrefix) || t.startsWith(exactPrefix)) unique.add(t);
            }
        }
        ArrayList<String> result = new ArrayList<>(unique);
        Collections.sort(result);
        return result;
    }

    /**
     * A null or empty tag list registers nothing.
     */
    public static void addAnimation(String methodName, ArrayList<String> params, List<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            addAnimation(methodName, params, tags.toArray(new String[0]));
        }
    }

    /**
     * A later registration with the same customName replaces the earlier entry.
     */
    public static void registerAnimation(AnimationEntry animEntry) {
        Log.e("ANIM","registering entry:"+animEntry.customName+" tags:"+animEntry.tags.toString() + " params:"+animEntry.params.toString());
        entries.put(animEntry.customName, animEntry);
    }

    /**
     * Tags without a colon are dropped, and the rest are trimmed and lowercased. If no valid tag
     * remains, nothing is registered. customName is set to methodName, so adding the same method
     * again replaces its entry.
     */
    public static void addAnimation(String methodName, ArrayList<String> params, String... tags) {
        if (methodName == null || methodName.trim().isEmpty()) return;

        Set<String> validTags = new HashSet<>();
        for (String raw : tags) {
            if (raw != null && raw.contains(":")) {
                validTags.add(raw.trim().toLowerCase());
            }
        }

        if (validTags.isEmpty()) {
            return;
        }

        AnimationEntry entry = new AnimationEntry(methodName, methodName, validTags, params);
        registerAnimation(entry);
    }


    /**
     * Example: static tags plus the CSV "a:fire, ,t:tank" add a:fire and t:tank; blank pieces are
     * ignored.
     */
    public static AnimationEntry getBestAnimationObject(Iterable<String> staticTags, String tagExtraCsv) {
        ArrayList<String> tags = new ArrayList<>();
        if (staticTags != null) {
            for (String t : staticTags) tags.add(t);
        }
        if (tagExtraCsv != null && !tagExtraCsv.trim().isEmpty()) {
            for (String t : tagExtraCsv.split(",")) {
                String tc = t.trim();
                if (!tc.isEmpty()) tags.add(tc);
            }
        }
        return getBestAnimation(tags);
    }

    /**
     * Returns a new instance on each call, or null for a null entry, an empty method name or an
     * unregistered name.
     */
    public static AnimAny getAnimationObjectFromEntry(AnimationEntry enrty){
        if(enrty==null || Tools.isStrEmpty(enrty.methodName)) return null;
        Supplier<AnimAny>  animC = animFactory.get(enrty.methodName);
        if(animC!=null) return animC.get();
            Log.e("Anim", "Animation not found (Maybe missing regstering of NEW animation method?): " + enrty.methodName);
                return null;

    }

    public static AnimationEntry getBestAnimation(ArrayList<String> tags) { //unit tags
        List<ScoredAnimation> bestMatches = new ArrayList<>();

        // Query tags are trimmed and lowercased; duplicates collapse, and null or blank tags
        // vanish.
        final Set<String> tagSet = normalizeTags(new HashSet<>(tags));
        final  Map<String, Set<String>> tagsGrouped = groupByPrefix(tagSet);

        for (AnimationEntry entry : entries.values()) {//animation entires
            Log.e("ANIM","match?"+tagsGrouped+" tags:"+entry.tags);
            // Example: query {case:projectile, t:missile_big, a:default}. An entry tagged
            // {case:projectile, t:any, a:default} matches with score 2, while one with all three
            // exact tags matches with score 3 and wins.
            if (matches(tagsGrouped, entry.tags)) {
                Log.e("ANIM","Match");
                int specificityScore = calculateSpecificityScore(tagSet, entry.tags);
                bestMatches.add(new ScoredAnimation(entry, specificityScore));
            }
            else{Log.e("ANIM","No match");}
        }


        if (bestMatches.isEmpty()) {
            return null;
        }

        // Finde den Score mit der höchsten Spezifität
        int maxScore = Integer.MIN_VALUE;
        // bestMatches is non-empty here, so maxScore always ends at a real score.
        for (ScoredAnimation sa : bestMatches) {
            if (sa.score > maxScore) {
                maxScore = sa.score;
            }
        }

        // Sammle alle Animationen mit dem max. Score
        List<AnimationEntry> filteredMatches = new ArrayList<>();
        for (ScoredAnimation sa : bestMatches) {
            if (sa.score == maxScore) {
                filteredMatches.add(sa.animEnrty);
            }
        }

        // Falls es mehrere mit dem gleichen Score gibt, wähle eine zufällige (gleich wahrscheinlich)
        if (filteredMatches.isEmpty()) {
            return null;
        } else if (filteredMatches.size() == 1) {
            return filteredMatches.get(0);
        } else {
            // Ties are broken by shuffling with the shared Random, so each tied entry is equally
            // likely.
            Collections.shuffle(filteredMatches, random); // Shuffle für Zufälligkeit
            return filteredMatches.get(0); // Jetzt ist es zufällig innerhalb der gefilterten Liste
        }
    }

    /**
     * Prüft, ob die vormatch matchen tags auf gematchete tags passen (überlappen, hasprefix() und (oder) any)
     */
    private static boolean matches(Map<String, Set<String>> matchTags, Set<String> matchedTags) {
        // Each query prefix group must exist in the entry and share at least one value with it,
        // unless either side lists "any". Entry prefixes the query lacks are not checked, and an
        // empty query matches every entry. Example: query t:{tank} matches entry t:{tank, ship},
        // but not an entry with no t: tags.
        Map<String, Set<String>> patternTags = groupByPrefix(matchedTags);

        for (Map.Entry<String, Set<String>> entry : matchTags.entrySet()) {
            String prefix = entry.getKey();
            Set<String> tagsToMatch = entry.getValue();
            Set<String> requiredTags = patternTags.get(prefix);
            if (requiredTags == null)
                return false; // Patterns dürfen keine Prefixe haben, die Regel nicht haben
            else {
                boolean hasAny = requiredTags.contains(C_ANY_MATCH) || tagsToMatch.contains(C_ANY_MATCH);
                if (!hasAny) {
                    boolean dataMatch = false;
                    for (String r : tagsToMatch) {
                        if (requiredTags.contains(r)) {
                            dataMatch = true;
                            break;
                        }
                    }
                    if (!dataMatch) return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts query tags that appear verbatim in the entry, so wildcard matches on "any" add
     * nothing.
     */
    private static int calculateSpecificityScore(Set<String> tags, Set<String> requiredTags) {
        int score = 0;
        for (String tag : tags) {
            if (requiredTags.contains(tag)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Gruppiert Tags nach ihrem Prefix (z.B. "t:infantry" → {"t:": ["infantry"]})
     */
    private static Map<String, Set<String>> groupByPrefix(Set<String> tags) {
        // Tags with no colon, or with the colon first, are ignored. The prefix keeps its colon,
        // and the value is trimmed and lowercased; for example, "t:Tank" becomes {"t:": ["tank"]}.
        Map<String, Set<String>> prefixMap = new HashMap<>();
        for (String tag : tags) {
            int colonIndex = tag.indexOf(':');
            if (colonIndex > 0) {
                String prefix = tag.substring(0, colonIndex + 1);
                String value = tag.substring(colonIndex + 1).trim().toLowerCase();
                prefixMap.computeIfAbsent(prefix, k -> new HashSet<>()).add(value);
            }
        }
        return prefixMap;
    }

    /**
     * A null set yields an empty set; null or blank tags are dropped.
     */
    private static Set<String> normalizeTags( Set<String> tags) {
        Set<String> normalized = new HashSet<>();
        if(tags!=null)  {
            for (String tag : tags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    normalized.add(tag.trim().toLowerCase());
                }
            }
        }

        return normalized;
    }


    /**
     * Removes every registered entry but leaves animFactory intact, so entries can be registered
     * again afterwards.
     */
    public static void clear() {
        entries.clear();
    }

}
