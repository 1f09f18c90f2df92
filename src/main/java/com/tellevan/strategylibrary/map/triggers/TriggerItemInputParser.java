package com.tellevan.strategylibrary.map.triggers;

import android.util.Log;

import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Pure, stateless utility for converting loose, user-facing item-group
 * syntax into a clean internal syntax and evaluating it against an
 * {@link InventoryHandler.ItemType}.
 *
 * <p>Clean syntax (token-separated by ','):
 * AND, ANDNOT, EXCLUDE, term</p>
 *
 * <p>Semantics:
 * <ul>
 *   <li>TERM: matches ItemType.typeName (comparison: equalsIgnoreCase)
 *       or one of ItemType.itemGroups (exact comparison).</li>
 *   <li>AND: all terms must match (conjunction).</li>
 *   <li>ANDNOT: logical negation of a term (boolean NOT).</li>
 *   <li>EXCLUDE: matches when the following expression does not match.
 *       Can be used alone: "EXCLUDE,BOW" excludes BOW in a listing.</li>
 * </ul>
 *
 */
public class TriggerItemInputParser {

    /**
     * Converts raw user/file input into a normalized, token-separated syntax
     * consisting exclusively of:
     * <ul>
     *   <li><b>OR</b> — disjunction (omitted; used implicitly when a term
     *       is not preceded by AND/ANDNOT).</li>
     *   <li><b>AND</b> — conjunction (token preserved).</li>
     *   <li><b>ANDNOT</b> — negation of a term (token preserved).</li>
     *   <li><b>EXCLUDE</b> — exclusion (token preserved).</li>
     *   <li><i>Term</i> — name of an item type or item group
     *       (e.g. {@code spear} or {@code melee}). Multi-word names are allowed;
     *       inner spaces are preserved (trim only at the ends).</li>
     * </ul>
     *
     * <p>Bracketed keywords are converted to AND, ANDNOT, and EXCLUDE operators.
     * Tokens are comma-separated and trimmed.
     *
     * <ul>
     *   <li>
     *     {@code [AND]} semantics:
     *     <ul>
     *       <li>Accepted: {@code ,[AND],}; a plain {@code AND} token is passed on unchanged.</li>
     *       <li>Output: emits a single {@code AND} token (if present and non-empty,
     *           the next term token is consumed and emitted).</li>
     *     </ul>
     *   </li>
     *   <li>
     *     {@code [ANDNOT]} semantics
     *     (meaning: negated logical AND):
     *     <ul>
     *       <li>Accepted: {@code ,[ANDNOT],}; a plain {@code ANDNOT} token is passed on unchanged.</li>
     *       <li>Output: emits {@code ANDNOT} and consumes the next token as
     *           the negated term.</li>
     *     </ul>
     *   </li>
     *   <li>
     *     {@code [EXCLUDE]} semantics (exclusion):
     *     <ul>
     *       <li>Effect: removes the matches of the following expression from the
     *           result set.</li>
     *       <li>Accepted: {@code ,[EXCLUDE],}; a plain {@code EXCLUDE} token is passed on unchanged.</li>
     *       <li>Output: emits {@code EXCLUDE}; the following tokens are handled
     *           as usual.</li>
     *     </ul>
     *   </li>
     *   <li>
     *     Whitespace handling:
     *     <ul>
     *       <li>Trim only at token boundaries; preserve inner spaces (e.g.,
     *       {@code space opera} stays intact).</li>
     *     </ul>
     *   </li>
     *   <li>
     *     Output behavior:
     *     <ul>
     *       <li>Tokens that are not {@code [AND]}/{@code [ANDNOT]}/{@code [EXCLUDE]}
     *       tags are emitted as plain terms.</li>
     *       <li>Keywords are emitted as plain tokens: {@code AND},
     *       {@code ANDNOT}, {@code EXCLUDE}.</li>
     *     </ul>
     *   </li>
     * </ul>
     * </p>
     *
     * @param input raw syntax (e.g., {@code melee, [AND], modded, [ANDNOT], talents})
     * @return cleaned syntax, e.g. {@code melee,AND,modded,ANDNOT,talents}
     */
    public static String toCleanSyntax(String input) {

        // Empty output gives CleanParser no tokens, so parsing fails and filterItemTypes returns
        // an empty list.
        if (input == null || input.isEmpty())
            return "";

        // split drops trailing empty parts; empty inner parts are skipped below.
        String[] rawParts = input.split(",");
        List<String> cleanTerms = new ArrayList<>();

        for (int i = 0; i < rawParts.length; i++) {
            String part = rawParts[i].trim();

            if (part.isEmpty())
                continue;

            // Explicit [AND] keyword -> normalize to AND operator
            if (part.equalsIgnoreCase("[AND]")) {
                // The next raw part is always taken as the operand, even if it is itself a
                // bracketed keyword: "[AND],[EXCLUDE]" becomes "AND,[EXCLUDE]", and the brackets
                // are kept.
                cleanTerms.add("AND");
                // Attach next term (if any) to the Boolean expression
                if (i + 1 < rawParts.length) {
                    String nextTerm = rawParts[i + 1].trim();
                    if (!nextTerm.isEmpty()) {
                        cleanTerms.add(nextTerm);
                    }
                    // The skip also happens when the next part is empty, so "a,[AND],,b" becomes
                    // "a,AND,b".
                    i++; // skip next term
                }
            }

            // Generic ANDNOT keyword -> normalize to ANDNOT operator
            else if (part.equalsIgnoreCase("[ANDNOT]")) {
                cleanTerms.add("ANDNOT");
                // Attach next term (if any) to the Boolean expression
                if (i + 1 < rawParts.length) {
                    String nextTerm = rawParts[i + 1].trim();
                    if (!nextTerm.isEmpty()) {
                        cleanTerms.add(nextTerm);
                    }
                    i++; // skip next term
                }
            }

            // Explicit [EXCLUDE] keyword
            else if (part.equalsIgnoreCase("[EXCLUDE]")) {
                cleanTerms.add("EXCLUDE");
            }

            // Plain term
            else {
                // Plain "and", "andnot" or "exclude" pass through here, and the parser treats them
                // as operators in any case.
                cleanTerms.add(part);
            }
        }

        // Only commas separate tokens, so multi-word terms such as "space opera" stay whole.
        String clean = String.join(",", cleanTerms);

        // Logged at error level on every call.
        Log.e("ITEM", "toCleanSyntax v9.0 | parsed filter: " + clean);

        return clean;
    }

    /* ============================================================
     * PUBLIC API
     * ============================================================
     */

    public static ArrayList<InventoryHandler.ItemType> filterItemTypes(String itemGroup) {
        // Any parse error, such as empty input or a trailing AND, is caught below, so the result
        // is an empty list, not all items.
        String clean = toCleanSyntax(itemGroup);
        ArrayList<InventoryHandler.ItemType> itemsPosible = new ArrayList<>();
        try {
            Node ast = new CleanParser(clean).parse();
            // check all items against itemgroup settings.
            ArrayList<InventoryHandler.ItemType> allItems = LoadItems.getItemTypesAsList();
            QueryEvaluator qe = new QueryEvaluator();
            for (InventoryHandler.ItemType itmt : allItems) {
                // Every loaded item type is tested, and matches keep the load order.
                if (qe.matches(itmt, ast)) {
                    itemsPosible.add(itmt);
                }
            }
        } catch (Exception ex) {
            Log.e("ITEM", "EXCEPTION filterItemTypes:" + ex.getMessage() + Log.getStackTraceString(ex));
        }
        return itemsPosible;
    }

    /**
     * Formal AST for clean syntax.
     *
     * <p>EXCLUDE is unary and may follow any child node.</p>
     */
    public static class Node {

        /**
         * Only the fields for the node type are set: children for OR/AND, child for NOT/EXCLUDE,
         * term for TERM; the others stay null.
         */
        public final NodeType type;
        public final List<Node> children;
        public final Node child;
        public final String term;

        private Node(NodeType type,
                     List<Node> children,
                     Node child,
                     String term) {
            this.type = type;
            // The list is wrapped, not copied, so later changes by the caller to the passed list
            // still show through.
            this.children = children == null ? null : Collections.unmodifiableList(children);
            this.child = child;
            this.term = term;
        }

        public static Node or(List<Node> children) {
            return new Node(NodeType.OR, children, null, null);
        }

        public static Node and(List<Node> children) {
            return new Node(NodeType.AND, children, null, null);
        }

        public static Node not(Node child) {
            return new Node(NodeType.NOT, null, child, null);
        }

        public static Node exclude(Node child) {
            return new Node(NodeType.EXCLUDE, null, child, null);
        }

        public static Node term(String value) {
            return new Node(NodeType.TERM, null, null, value);
        }
    }

    /* ============================================================
     * EVALUATION
     * ============================================================
     */

    public static final class QueryEvaluator {

        public boolean matches(InventoryHandler.ItemType type, Node node) {
            // A null node matches every item type.
            if (node == null)
                return true;

            // EXCLUDE and NOT evaluate the same way; they differ only in how much of the input the
            // parser gives them.
            if (node.type == NodeType.EXCLUDE) {
                // 'node.child' represents the sub-query
                // which must NOT match.
                return !matches(type, node.child);
            }

            if (node.type == NodeType.OR) {
                for (Node child : node.children) {
                    if (matches(type, child))
                        return true;
                }
                return false;
            }

            if (node.type == NodeType.AND) {
                for (Node child : node.children) {
                    if (!matches(type, child))
                        return false;
                }
                return true;
            }

            if (node.type == NodeType.NOT) {
                return !matches(type, node.child);
            }

            if (node.type == NodeType.TERM) {
                String term = node.term;
                // Match by type name.
                if (type.typeName != null && type.typeName.equalsIgnoreCase(term))
                    return true;
                // Match by one of the item groups.
                if (type.itemGroups != null && type.itemGroups.contains(term))
                    return true;
                return false;
            }

            // Reached only when a NodeType has no branch above; a new enum value needs one here.
            throw new IllegalStateException("Unknown node: " + node.type);
        }
    }

    /**
     * Recursive descent parser over comma-separated tokens.
     *
     * <p>Implements standard logical precedence:</p>
     * <pre>
     *     OR lowest
     *     AND/ANDNOT next
     *     NOT / EXCLUDE
     *     TERM
     * </pre>
     */
    public static final class CleanParser {

        private final Deque<String> toks = new ArrayDeque<>();
        private String cur;

        public CleanParser(String clean) {

            // NOTE:
            // No token reconstruction is needed because clean syntax
            // already contains only atomic tokens separated by ','.
            //
            // Multi-word item names are therefore already protected by commas.
            // Example:
            // "space opera, fantasy"
            // becomes:
            // ["space opera", "fantasy"]

            for (String t : clean.split(",")) {
                t = t.trim();
                if (!t.isEmpty())
                    toks.addLast(t);
            }
            Log.e("PARSER", "Tokens: " + toks);
            advance();
        }

        private void advance() {
            // A null cur marks the end of input for all parse methods.
            cur = toks.isEmpty() ? null : toks.pollFirst();
        }

        public Node parse() {
            List<Node> orItems = new ArrayList<>();

            orItems.add(parseAndChain());

            // Each token left after an AND chain starts a new OR alternative: "a,b,AND,c" gives
            // OR(a, AND(b,c)). An EXCLUDE there narrows everything before it instead.
            while (cur != null) {
                if (",".equals(cur)) {
                    advance();
                }
                if ("EXCLUDE".equalsIgnoreCase(cur)) {
                    List<Node> both = new ArrayList<>();
                    both.add(orItems.size() == 1 ? orItems.get(0) : Node.or(orItems));
                    both.add(parseTerm());
                    return Node.and(both);
                }
                // A new AND-chain begins
                orItems.add(parseAndChain());
            }

            // A single alternative is returned without an OR wrapper.
            return orItems.size() == 1
                    ? orItems.get(0)
                    : Node.or(orItems);
        }

        /**
         * AND / ANDNOT chain
         *
         * Grammar:
         *
         *   andChain :=
         *       term
         *       (
         *           (AND | ANDNOT) term
         *       )*
         *
         * ANDNOT has the SAME precedence as AND and is evaluated
         * left-to-right within the chain.
         *
         * Examples:
         *
         *   A,AND,B
         *       -> AND(A,B)
         *
         *   A,ANDNOT,B
         *       -> AND(A,NOT(B))
         *
         *   A,AND,B,ANDNOT,C
         *       -> AND(A,B,NOT(C))
         *
         * There is no implicit AND.
         */
        private Node parseAndChain() {

            List<Node> items = new ArrayList<>();

            // First operand
            items.add(parseTerm());

            // Operators are matched without regard to case, so a term spelled "and" or "andnot"
            // cannot be used.
            while (cur != null &&
                    ("AND".equalsIgnoreCase(cur)
                            || "ANDNOT".equalsIgnoreCase(cur))) {

                boolean negate = "ANDNOT".equalsIgnoreCase(cur);

                advance();

                // A trailing AND or ANDNOT reaches parseTerm with cur null and throws "Unexpected
                // end".
                Node next = parseTerm();

                if (negate) {
                    next = Node.not(next);
                }

                items.add(next);
            }

            return items.size() == 1
                    ? items.get(0)
                    : Node.and(items);
        }

        /**
         * TERM := term
         * TERM := EXCLUDE expression
         */
        private Node parseTerm() {

            if (cur == null) {
                throw new IllegalStateException("Unexpected end");
            }

            // EXCLUDE calls parse() and takes all remaining tokens: "a,EXCLUDE,b,c" gives AND(a,
            // EXCLUDE(OR(b,c))). A final EXCLUDE throws "Unexpected end".
            if ("EXCLUDE".equalsIgnoreCase(cur)) {
                advance();
                // EXCLUDE binds to the whole remaining expression,
                // not just to one TERM.
                Node subExpr = parse();
                return Node.exclude(subExpr);
            }

            // Any other token, including leftover bracket text, becomes a term.
            String token = cur;
            advance();
            return Node.term(token);
        }
    }

    public enum NodeType {
        OR,
        AND,
        NOT,
        EXCLUDE,
        TERM
    }
}
