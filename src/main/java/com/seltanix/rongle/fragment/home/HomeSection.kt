/*
 * Pairs a section type with a title string.
 */
package com.seltanix.rongle.fragment.home

data class HomeSection(val type: SectionType, val title: String)
