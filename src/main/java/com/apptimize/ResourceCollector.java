/*
 * As a side effect of matching, gathers into one set the string keys that rules on PendingSource
 * or Contextual nodes yield for a fixed RuleContext. For a PendingSource, both its all-rules and
 * any-rules lists are scanned; for a Contextual, only its conditions are. matches returns true
 * only when a key lookup throws, after logging the error, so true marks a node whose keys could
 * not all be read. The set is read afterwards through getNames.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ResourceCollector extends BaseCollector {

    /**
     * The HashSet drops keys that several rules share. Nothing here removes from it, so it only
     * grows across matches calls.
     */
    private final Set<String> names = new HashSet<String>();
    private final RuleContext context;

    public ResourceCollector(RuleContext context) {
        this.context = context;
    }

    @Override
    public boolean matches(TreeNode node) {
        // Other node types add nothing and do not match.
        if (!(node instanceof PendingSource) && !(node instanceof Contextual)) return false;

        try {
            List<Rule> conds = (node instanceof PendingSource)
                    ? ((PendingSource)node).getAllRules()
                    : ((Contextual)node).getConditions();
            for (Rule condition : conds) {
                names.addAll(condition.getKeys(context));
                // When BuildConfig.shortCircuit is set, only the first rule of each list is read.
                if (BuildConfig.shortCircuit) break;
            }

             // Contextual nodes have no any-rules list, so this second pass runs only for
             // PendingSource.
             if (node instanceof PendingSource)
                for (Rule condition : ((PendingSource)node).getAnyRules()) {
                    names.addAll(condition.getKeys(context));
                    if (BuildConfig.shortCircuit) break;
                }
        } catch (MalformedURLException e) {
            Logger.error(CohortSync.TAG, ds[2], e);
            return true;
        } catch (UnsupportedEncodingException e) {
            Logger.error(CohortSync.TAG, ds[1], e);
            return true;
        } catch (ConfigException e) {
            Logger.error(CohortSync.TAG, ds[0], e);
            return true;
        }

        // False means every scanned rule gave up its keys.
        return false;
    }

    /** The cohort URLs collected so far. */
    Set<String> getNames() {
        // Returns the live set, not a copy, so callers see later additions.
        return names;
    }

    /** string resources for ResourceCollector */
    private static final String[] ds;

    /** string resource decryptor for ResourceCollector */
    private static String decrypt(String s) {
        // Same per-character XOR as the other string tables, with five keys cycling by index
        // modulo 5, followed by interning.
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Filled at class load. Entries 0, 1 and 2 are the messages logged for ConfigException,
        // UnsupportedEncodingException and MalformedURLException.
        String[] strings = new String[3];
        strings[0] = decrypt("");
        strings[1] = decrypt("");
        strings[2] = decrypt("");
        ds = strings;
    }
}
