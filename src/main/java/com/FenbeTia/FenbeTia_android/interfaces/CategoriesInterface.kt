package com.FenbeTia.FenbeTia_android.interfaces

interface CategoriesInterface {
    fun onCategorySelected(categoryId: Int, categoryName: String)
    fun onSubCategorySelected(categoryId: Int, subcategoryId: Int, subcategoryName: String)
}
