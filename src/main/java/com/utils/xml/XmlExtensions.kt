/*
 * Kotlin helpers over the W3C DOM: tag lookups on a document or element return lists of Element,
 * and text reads textContent.
 */
package com.utils.xml

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

fun Document.getElementsByTag(tag: String): List<Element> = getElementsByTagName(tag).elements()

fun Element.getElementsByTag(tag: String): List<Element> = getElementsByTagName(tag).elements()

val Element.text: String
    get() = textContent

/**
 * The cast holds because getElementsByTagName returns only element nodes.
 */
private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }
