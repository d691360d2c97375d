package com.yahoo.mobile.client.android.appspot.model;

/**
 * <p>A CategoryAssistant represents search suggestions based on top categories or sub categories.
 * 
 */
public class CategoryAssistant extends Assistant {

	/**
     * <p>Since it is sub category, the suggestion may store the top category information.
     */
	private String mParentCategory;

	/**
     * Constructor, with title string and the possible parent category
     * @param title the category title string
     * @param parent the parent category string
     */
	public CategoryAssistant(String title, String parent) {
		// The type is always TYPE_CATEGORY here. The parent is stored with no check, so a null
		// parent comes back unchanged from getParent.
		super(title, TYPE_CATEGORY);
		this.mParentCategory = parent;
	}

	/**
     * Get the parent category
     * @return the parent category string
     */
	public String getParent() {
		return mParentCategory;
	}

}
