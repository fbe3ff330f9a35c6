package com.selvario.models

/** What is bought: one course or a package of courses. */
enum class ProductType(val value: String) {
    COURSE("course"), PACKAGE("package");

    companion object {
        fun fromValue(value: String?): ProductType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
