/*
 * Callbacks reporting which category, or which category and subcategory, the user picked, each by
 * id and name.
 */
package com.FenbeTia.FenbeTia_android.interfaces

interface CategoriesInterface {
    fun onCategorySelected(categoryId: Int, categoryName: String)
    fun onSubCategorySelected(categoryId: Int, categoryName: String, subcategoryId: Int, subcategoryName: String)
}
