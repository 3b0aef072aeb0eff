package com.example.lokalniturista

/**
 * The bridge object that page scripts see as "AndroidInterface". No page calls a method on it yet.
 */
class WebAppInterface(activity: MainActivity)
