/*
 * Shows two stations read from a raw JSON resource and drives AudioService through started-service
 * intents, while a local broadcast receiver turns the service's replies into play/pause icon
 * changes or closes the screen. onCreate parses the stations, registers the receiver, wires the
 * buttons and then selects the first station. changeRadio and currentSocial both pick fields by
 * the radio field, so the station buttons and the social buttons stay in step. The receiver is
 * unregistered in onDestroy, which pairs with the registration in onCreate.
 */
package com.renlerix.virginradio.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.renlerix.virginradio.R
import com.renlerix.virginradio.model.Lebanon
import com.renlerix.virginradio.model.RadioEnum
import com.renlerix.virginradio.model.Social
import com.renlerix.virginradio.service.AudioService

/**
 * The radio screen: hands the chosen station to AudioService and follows its broadcasts.
 */
class MainActivity : BaseActivity() {

    /**
     * Null until onCreate parses the stations, and every read uses ?., so a null here gives a null
     * link, name and socials. Tests read it to learn the configured links.
     */
    var lebanon: Lebanon? = null
    /**
     * Holds the selected station: LEBANON picks the lebanon* fields, and any other value picks the
     * lebanonStars* fields.
     */
    private var radio = RadioEnum.LEBANON
    private lateinit var playPauseButton: ImageButton

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The icon shows what a tap will do next, so PLAY means audio is running and shows the
            // pause icon, and PAUSE does the reverse.
            when (intent.action) {
                "PLAY" -> playPauseButton.setImageResource(R.drawable.ic_player_pause)
                "PAUSE" -> playPauseButton.setImageResource(R.drawable.ic_player_play)
                "CLOSE_APP" -> finish()
            }
        }
    }

    override fun inject() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val lebanon = resources.openRawResource(R.raw.stations).reader().use { Gson().fromJson(it, Lebanon::class.java) }
        this.lebanon = lebanon
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction("PLAY")
            addAction("PAUSE")
            addAction("CLOSE_APP")
        })

        playPauseButton = findViewById(R.id.playPauseButton)!!
        // The tap only asks the service to toggle; the icon changes later, when the service
        // answers with PLAY or PAUSE.
        playPauseButton.setOnClickListener { startService(Intent(this, AudioService::class.java).setAction("ACTION_PLAY_PAUSE")) }
        findViewById<Button>(R.id.lebanonButton)!!.apply {
            text = lebanon.lebanonName
            setOnClickListener { changeRadio(RadioEnum.LEBANON) }
        }
        findViewById<Button>(R.id.lebanonStarsButton)!!.apply {
            text = lebanon.lebanonStarsName
            setOnClickListener { changeRadio(RadioEnum.LEBANON_STARS) }
        }
        // currentSocial() runs at click time, so each link follows the station selected at that
        // moment, and a null entry opens nothing.
        findViewById<Button>(R.id.facebookButton)!!.setOnClickListener { openLink(currentSocial()?.facebook) }
        findViewById<Button>(R.id.twitterButton)!!.setOnClickListener { openLink(currentSocial()?.twitter) }
        findViewById<Button>(R.id.instagramButton)!!.setOnClickListener { openLink(currentSocial()?.instagram) }
        findViewById<Button>(R.id.youtubeButton)!!.setOnClickListener { openLink(currentSocial()?.youtube) }
        findViewById<Button>(R.id.webButton)!!.setOnClickListener { openLink(currentSocial()?.web) }

        // Selecting the first station here is what sends the service its first ACTION_CHANGE_LINK
        // intent when the screen starts.
        changeRadio(RadioEnum.LEBANON)
    }

    private fun changeRadio(radio: RadioEnum) {
        this.radio = radio
        val link = if (radio == RadioEnum.LEBANON) lebanon?.lebanonUrl else lebanon?.lebanonStarsUrl
        val name = if (radio == RadioEnum.LEBANON) lebanon?.lebanonName else lebanon?.lebanonStarsName
        findViewById<TextView>(R.id.stationName)!!.text = name
        // The service loads a new link paused.
        playPauseButton.setImageResource(R.drawable.ic_player_play)
        startService(
            Intent(this, AudioService::class.java).setAction("ACTION_CHANGE_LINK")
                .putExtra("streaming_link", link)
                .putExtra("streaming_title", name)
        )
    }

    private fun currentSocial(): Social? =
        if (radio == RadioEnum.LEBANON) lebanon?.lebanonSocial else lebanon?.lebanonStarsSocial

    private fun openLink(link: String?) {
        link?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }
}
