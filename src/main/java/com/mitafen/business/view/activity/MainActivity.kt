/*
 * Hosts three bottom tabs whose fragments are created on first visit and then shown or hidden,
 * switched by assigning currentPage. It listens on local broadcasts. A login broadcast relaunches
 * this activity with a DATA extra, which onNewIntent or initData acts on. Order and collection
 * broadcasts refresh the message tab and unread count, then raise a notification that may also be
 * spoken through the bound TTSService. initData registers the receiver and starts and binds the
 * service, and onDestroy undoes both.
 */
package com.mitafen.business.view.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.app.FragmentTransaction
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.Notification
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.Code
import com.mitafen.business.presenter.MainPresenter
import com.mitafen.business.service.TTSService
import com.mitafen.business.view.base.BaseActivity
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.view.fragment.HomeFragment
import com.mitafen.business.view.fragment.MessageFragment
import com.mitafen.business.view.fragment.MyFragment

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {

    /**
     * These keys name the tabs and also serve as the fragment tags passed to transaction.add.
     */
    companion object {
        const val HOME = "HOME"
        const val MESSAGE = "MESSAGE"
        const val MY = "MY"
    }

    /**
     * Holds the fragment currently shown, which each select method hides in the same transaction
     * that shows the new one. It is null only before the first select.
     */
    private var lastFragment: BaseFragment? = null
    /**
     * Assigning the current value does nothing, so tapping the active tab runs no transaction.
     * Going from HOME to MESSAGE runs selectMessage, while MESSAGE to MESSAGE is skipped.
     */
    private var currentPage: String = HOME
        set(value) {
            if (value != field) {
                field = value
                // Any other value is stored, but no tab is switched.
                when (value) {
                    HOME -> selectHome()
                    MESSAGE -> selectMessage()
                    MY -> selectMy()
                }
            }
        }

    override val layout: Int
        get() =  R.layout.activity_main

    override val mPresenter: MainPresenter = MainPresenter(this)

    /**
     * LOGIN goes straight to LoginActivity. LOGIN_WITH_CONFIRM clears UserInfo first and waits for
     * the user to confirm an alert. Other values and a missing extra are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra("DATA")?.also {
            when (it) {
                "LOGIN" -> {
                    startActivity<LoginActivity>()
                    finish()
                }
                "LOGIN_WITH_CONFIRM" -> {
                    UserInfo.clean()
                    alert("登录已过期，请重新登录") {
                        positiveButton(android.R.string.ok) {
                            this@MainActivity.startActivity<LoginActivity>()
                            finish()
                        }
                        // Because the alert cannot be dismissed, its button is the only way out,
                        // and that button also finishes this activity.
                        isCancelable = false
                    }.show()
                }
            }
        }
    }

    /**
     * Back never finishes this activity; the task moves to the background, so the receiver and the
     * service binding stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
    /**
     * Lazy, so the same receiver instance is registered in initData and unregistered in onDestroy.
     */
    private val receiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "LOGIN" -> {//登录失效重新登录
                        // The DATA extra is passed on unchanged as this activity's DATA extra, so
                        // its value picks the login path.
                        val code = intent.getStringExtra("DATA")
                        this@MainActivity.startActivity<MainActivity>("DATA" to code)
                    }
                    "NewCollection", "NewOrder" -> {//新订单&收款
                        messageFragment?.refreshBusinessMessage()
                        mPresenter.getMessageCount()
                        // The notification's code decides in showNotification whether this is
                        // handled as an order or a collection.
                        val notification = intent.getSerializableExtra("DATA") as Notification
                        showNotification(notification.title, notification.message, notification.code, notification.extra)
                        // Only NewOrder also alerts the home tab. Either fragment is null until
                        // its tab has been opened, and a null fragment skips its refresh.
                        if (intent.action == "NewOrder") homeFragment?.showNewOrder()
                    }
                }
            }
        }
    }
    private var ttsService: TTSService? = null
    /**
     * The fragment fields are filled by the select methods on the first visit to each tab.
     */
    internal var messageFragment: MessageFragment? = null
    private var myFragment: MyFragment? = null
    internal var homeFragment: HomeFragment? = null

    /**
     * serviceConnection stays null if createService never ran, and in that case no unbind is
     * attempted.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        serviceConnection?.let { unbindService(it) }
    }

    /**
     * selectHome is called directly because currentPage already starts as HOME, so the setter
     * would ignore that assignment.
     */
    override fun initView() {
        homeLayout.onClickNoRepeat {
            currentPage = HOME
        }
        messageLayout.onClickNoRepeat {
            currentPage = MESSAGE
        }
        myLayout.onClickNoRepeat {
            currentPage = MY
        }
        selectHome()
    }

    override fun initData() {
        // finish() does not return, so the receiver and service setup below still run, and
        // onDestroy later undoes them.
        if (intent != null && intent.getStringExtra("DATA") == "LOGIN_WITH_CONFIRM") {
            startActivity<LoginActivity>()
            finish()
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction("LOGIN")
            addAction("NewCollection")
            addAction("NewOrder")
        })
        createService()
        mPresenter.getMessageCount()
    }

    private var serviceConnection: ServiceConnection? = null

    private fun createService() {
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it,
        // until it is stopped.
        startService(Intent(this, TTSService::class.java))
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                // ttsService is only set here, once the binding connects; showNotification speaks
                // through it and stays silent if it is called earlier.
                ttsService = (iBinder as TTSService.LocalBinder).service
            }

            override fun onServiceDisconnected(componentName: ComponentName) {

            }
        }
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(Intent(this, TTSService::class.java), serviceConnection!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * A count of 5 shows "5", a count of 100 shows "99+", and 0 or a negative count hides the
     * badge.
     */
    fun updateUnread(count: Int){
        if (count > 0){
            messageNum.visibility = View.VISIBLE
            messageNum.text = if (count > 99) "99+" else count.toString()
        }else{
            messageNum.visibility = View.GONE
        }
    }

    /**
     * Marks the home tab as selected and clears the others. The fragment is added on the first
     * visit under the tag currentPage and only shown after that.
     */
    private fun selectHome() {
        homeImg.isSelected = true
        homeTxt.isSelected = true
        messageImg.isSelected = false
        messageTxt.isSelected = false
        myImg.isSelected = false
        myTxt.isSelected = false
        val transaction = supportFragmentManager.beginTransaction()
        if (homeFragment == null) {
            homeFragment = HomeFragment()
            transaction.add(content.id, homeFragment!!, currentPage)
        } else {
            transaction.show(homeFragment!!)
        }
        if (lastFragment != null) {
            transaction.hide(lastFragment!!)
        }
        lastFragment = homeFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
    }

    /**
     * Follows the same pattern as selectHome for the message tab; messageFragment is set here,
     * which lets the receiver refresh it.
     */
    private fun selectMessage() {
        homeImg.isSelected = false
        homeTxt.isSelected = false
        messageImg.isSelected = true
        messageTxt.isSelected = true
        myImg.isSelected = false
        myTxt.isSelected = false
        val transaction = supportFragmentManager.beginTransaction()
        if (messageFragment == null) {
            messageFragment = MessageFragment()
            transaction.add(content.id, messageFragment!!, currentPage)
        } else {
            transaction.show(messageFragment!!)
        }
        if (lastFragment != null) {
            transaction.hide(lastFragment!!)
        }
        lastFragment = messageFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
    }

    /**
     * Follows the same pattern as selectHome for the "My" tab.
     */
    private fun selectMy() {
        homeImg.isSelected = false
        homeTxt.isSelected = false
        messageImg.isSelected = false
        messageTxt.isSelected = false
        myImg.isSelected = true
        myTxt.isSelected = true
        val transaction = supportFragmentManager.beginTransaction()
        if (myFragment == null) {
            myFragment = MyFragment()
            transaction.add(content.id, myFragment!!, currentPage)
        } else {
            transaction.show(myFragment!!)
        }
        if (lastFragment != null) {
            transaction.hide(lastFragment!!)
        }
        lastFragment = myFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
    }

    /**
     * type：    10001、订单（新订单）  其他、收款
     */
    internal fun showNotification(title: String?, content: String?, type: String?, extra: String?){
        // The channel id and name are both app_name, and creating a channel with an existing id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
        // The builder's channel id must match the channel created above, or the notification is
        // not shown on Android O and later.
        val builder = NotificationCompat.Builder(this, getString(R.string.app_name))
        // Code.NewOrder marks a new order. Any other type, including null, is treated as a
        // collection.
        if (type == Code.NewOrder){
            // Speech and the silent default depend only on orderNotify or collectionNotify here,
            // not on the notification setting checked below.
            if (UserInfo.orderNotify == 1) {
                ttsService?.speak("您有新订单")
                // 语音播报时不使用默认提示音
                builder.setDefaults(NotificationCompat.DEFAULT_ALL and NotificationCompat.DEFAULT_SOUND.inv())
            }else{
                builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            }
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.message_order))
        } else {
            if (UserInfo.collectionNotify == 1) {
                ttsService?.speak("爱小助成功收款 ${content}元")
                // 语音播报时不使用默认提示音
                builder.setDefaults(NotificationCompat.DEFAULT_ALL and NotificationCompat.DEFAULT_SOUND.inv())
            }else{
                builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            }
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.message_collection))
        }
        // This intent uses the launcher action and category aimed at this activity's full class
        // name, the package name plus localClassName. Tapping the notification brings the app's
        // existing task forward.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            component = ComponentName(packageName, "$packageName.$localClassName")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        }
        // If the notification setting is not 1, nothing is posted, although any speech above has
        // already been started.
        if (UserInfo.notification == 1) {
            // Request code 1 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent.
            // Notification id 1 means each new notification replaces the last one instead of
            // stacking.
            val pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
            notificationManager.notify(1, builder.build())
        }
    }
}
