package com.norsazo.product;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A node of a product tree: a category with sub-categories and products, or, in the product
 * filters, a question (whose children are its answers) or an answer (leading to the next question
 * or to products).
 */
public class CategoryEntry {
    private final String uniqueID;
    private final String name;
    private final boolean topLevel;
    private final List<CategoryEntry> childEntries;
    /**
     * Not final: setProductCodes swaps the list, and the product counts below read whichever list
     * is set.
     */
    private List<String> productCodes;

    /** An empty root. */
    public CategoryEntry() {
        // Blank ID, no name, top level and empty mutable lists; having no name, it adds no key of
        // its own to the category map.
        this("", null, true, Lists.<CategoryEntry>newArrayList(), Lists.<String>newArrayList());
    }

    public CategoryEntry(String uniqueID, String name, boolean topLevel, List<CategoryEntry> childEntries, List<String> productCodes) {
        this.uniqueID = uniqueID;
        this.name = name;
        this.topLevel = topLevel;
        // Both lists are kept as passed, so a caller's later changes to them show through this
        // entry.
        this.childEntries = childEntries;
        this.productCodes = productCodes;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getName() {
        return name;
    }

    /** Whether this is the root of its tree. */
    public boolean isTopLevelCategory() {
        return topLevel;
    }

    public List<CategoryEntry> getChildEntries() {
        return childEntries;
    }

    public boolean hasSubCategories() {
        return !childEntries.isEmpty();
    }

    public boolean hasProducts() {
        return !productCodes.isEmpty();
    }

    /** This entry's own product codes (a list the caller may change). */
    public List<String> getProductCodes() {
        return productCodes;
    }

    public void setProductCodes(List<String> productCodes) {
        this.productCodes = productCodes;
    }

    /** The number of distinct products in this entry and below it. */
    public int getChildProductCount() {
        return getRecursiveProductIds().size();
    }

    /** The codes of this entry and of every entry below it. */
    public Set<String> getRecursiveProductIds() {
        // A linked set keeps first-seen order and drops repeats: own codes [A, B] and a child's
        // [B, C] give {A, B, C}, so the count is 3.
        Set<String> codes = Sets.newLinkedHashSet(productCodes);
        for (CategoryEntry child : childEntries) {
            codes.addAll(child.getRecursiveProductIds());
        }
        return codes;
    }

    /** The name of each entry with products, here and below, to its product codes. */
    public ListMultimap<String, String> getRecursiveProductCodesCategoryMap() {
        ListMultimap<String, String> map = ArrayListMultimap.create();
        addProductCodes(map);
        return map;
    }

    private void addProductCodes(ListMultimap<String, String> map) {
        // Unnamed entries add nothing themselves, but their children are still visited. Entries
        // sharing a name merge under one key, and a code can repeat in its list. An entry with no
        // codes adds no key.
        if (name != null) {
            map.putAll(name, productCodes);
        }
        for (CategoryEntry child : childEntries) {
            child.addProductCodes(map);
        }
    }

    @Override
    public String toString() {
        // Recurses through every child, so the text grows with the whole tree.
        return "CategoryEntry{" + uniqueID + ", " + name + ", " + productCodes + ", " + childEntries + "}";
    }
}
