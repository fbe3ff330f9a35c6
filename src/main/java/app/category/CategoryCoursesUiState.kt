/*
 * Holds the state of a category's course screen: the subcategory loading flag and list, the chosen
 * subcategory, the cursor-paged courses and an optional error, all empty by default.
 */
package app.category

import com.selvario.models.CourseData
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.SubcategoryItem

data class CategoryCoursesUiState(
    val isSubCategoryLoading: Boolean = false,
    val subCategories: List<SubcategoryItem> = emptyList(),
    val selectedSubCategory: SubcategoryItem? = null,
    val courses: CursorPagingState<CourseData> = CursorPagingState(),
    val errorMessage: ErrorData? = null
)
