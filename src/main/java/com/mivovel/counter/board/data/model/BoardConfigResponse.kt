package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor. Gson uses it, and keys
 * missing from the JSON keep these values; colors are "#rrggbb" strings.
 */
class BoardConfigResponse (

    @SerializedName("logo_img")
    var logo: String = "",

    @SerializedName("bg_img")
    var backgroundImage: String = "",

    @SerializedName("lbl_head_color")
    var labelHeadColor: String = "#ffffff",

    @SerializedName("lbl_queue_color")
    var labelQueueColor: String = "#212121",

    @SerializedName("bg_queue_color")
    var backgroundQueueColor: String = "#EEEEEE",

    @SerializedName("bg_active_queue_color")
    var backgroundActiveQueueColor: String = "#EEEEEE",

    @SerializedName("bg_counter_color")
    var backgroundCounterColor: String = "#ffffff",

    @SerializedName("bg_active_counter_color")
    var backgroundActiveCounterColor: String = "#D50000",

    @SerializedName("lbl_active_queue_color")
    var labelActiveQueueColor: String = "#212121",

    @SerializedName("lbl_counter_color")
    var labelCounterColor: String = "#212121",

    @SerializedName("lbl_active_counter_color")
    var labelActiveCounterColor: String = "#ffffff",

    @SerializedName("is_full_screen")
    var isfullScreen: Boolean = false,

    var location: String = "",

    @SerializedName("lbl_counter_text")
    var counterText: String = "",

    @SerializedName("lbl_queue_text")
    var queueText: String = ""


)
