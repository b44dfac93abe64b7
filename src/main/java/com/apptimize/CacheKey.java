/*
 * Value key made of a class, a name and an integer index, compared field by field so equal keys
 * hash alike in hash-based lookups.
 */
package com.apptimize;

class CacheKey {
    private final String name;
    private final Integer index;
    private final Class<?> type;

    public CacheKey(Class<?> type, String name, Integer index) {
        this.type = type;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // CacheKey.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CacheKey cacheKey = (CacheKey) obj;
        // Each field matches only when both sides are null or both are equal by equals, and the
        // first mismatch returns false.
        if (this.type != null) {
            if (!this.type.equals(cacheKey.type)) {
                return false;
            }
        } else if (cacheKey.type != null) {
            return false;
        }
        if (this.name != null) {
            if (!this.name.equals(cacheKey.name)) {
                return false;
            }
        } else if (cacheKey.name != null) {
            return false;
        }
        boolean equal = true;
        if (this.index != null) {
            equal = this.index.equals(cacheKey.index);
        } else if (cacheKey.index != null) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        boolean flag = ConfigParser.flag;
        int indexHash = 0;
        // The hash is (31*typeHash + nameHash)*31 + indexHash, with 0 for null fields. For
        // example, a null type, a name hash of 2 and an index of 1 give (0+2)*31+1 = 63.
        int typeHash = 31 * (this.type != null ? this.type.hashCode() : 0);
        int hash = this.name != null ? this.name.hashCode() : 0;
        hash = (typeHash + hash) * 31;
        if (this.index != null) {
            indexHash = this.index.hashCode();
        }
        if (Completion.flag) {
            ConfigParser.flag = !flag;
        }
        return hash + indexHash;
    }
}
