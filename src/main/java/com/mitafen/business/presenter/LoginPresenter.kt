/*
 * Runs a login flow for a view, keeping the phone, code and ids from earlier steps in fields so
 * that later calls can use them. SMS login requests a code and records the phone, then getRoleList
 * fetches the roles and selects one. Password login stores userId and groupId, may bind a phone,
 * and then getUserInfo loads the role. After that, saveUserInfo copies the role into UserInfo and
 * setToken registers the push client id. Because role is lateinit, both must run only after a role
 * has been assigned.
 */
package com.mitafen.business.presenter

import com.mitafen.business.App
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.Code
import com.mitafen.business.model.http.LoginData
import com.mitafen.business.view.base.BaseView
import com.igexin.sdk.PushManager

class LoginPresenter(view: BaseView) : BasePresenter(view) {
    /**
     * Only getRoleList fills this, and reading it earlier throws because it is lateinit.
     */
    lateinit var roleList: List<LoginData>
    private lateinit var role: LoginData
    /**
     * Holds the names from UserInfo.userList plus any added here, and a repeated name is stored
     * once.
     */
    val userList = HashSet<String>()
    private var loginCode = ""
    private var loginPhone = ""
    private var bindingPhone = ""
    private var userId = ""
    private var groupId = ""

    fun obtainVerificationCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.getCode(phone),
                {
                    // Remembered so that verificationCodeLogin can reject a code entered for a
                    // different phone than the one it was sent to.
                    this@LoginPresenter.loginPhone = phone
                    onComplete()
                },
                { onError() }
        )
    }

    fun obtainMessageCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.getMessageCode(phone),
                {
                    this@LoginPresenter.bindingPhone = phone
                    onComplete()
                },
                { onError() }
        )
    }

    // The code is checked by the backend when the role list is asked for (getRoleList).
    fun verificationCodeLogin(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        // There is no network call here: the pair is only stored for getRoleList to send.
        if (loginPhone == phone) {
            loginCode = code
            onComplete()
        } else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }

    fun passwordLogin(username: String, password: String, onComplete: () -> Unit, toBindPhone: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.passwordLogin(username, password, UserInfo.token),
                {
                    // Kept for bindPhone and getUserInfo, and stored before the binding check, so
                    // the bind-phone path has them too.
                    userId = it.data!!.userId
                    groupId = it.data!!.groupId
                    if (it.code == Code.No_Binding_Phone)
                        toBindPhone()
                    else
                        onComplete()
                },
                { onError() }
        )
    }

    fun bindPhone(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        // Only the phone last passed to obtainMessageCode is accepted.
        if (bindingPhone == phone)
            addNetSubscription(
                    api.bindPhone(phone, userId, code),
                    { onComplete() },
                    { onError() }
            )
        else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }

    fun getRoleList(onComplete: () -> Unit, chooseRole: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.getGroupList(loginPhone, loginCode),
                {
                    // Entries whose groupId is "0" are dropped, and if none remain the user is
                    // told the phone has no bound account.
                    roleList = it.data!!.filter { it.groupId != "0" }
                    if (roleList.isEmpty()) {
                        view.showMessage("该手机号未绑定账号")
                        onError()
                        return@addNetSubscription
                    }
                    // The first role is preselected, so a single role goes straight to onComplete,
                    // while with several roles the callback lets the user pick another.
                    chooseRole(roleList[0])
                    if (roleList.size == 1)
                        onComplete()
                    else
                        chooseRole()
                },
                { onError() }
        )
    }

    fun getUserList(onComplete: (Set<String>) -> Unit) {
        // This adds without clearing, so repeated calls keep the earlier names.
        userList.addAll(UserInfo.userList)
        onComplete(userList)
    }

    fun addUserList(user: String) {
        userList.add(user)
        // Writes the whole set back, so the stored list includes the new name.
        UserInfo.userList = userList
    }

    fun chooseRole(data: LoginData) {
        role = data
        role.obj?.isSelected = true
    }

    fun getUserInfo(onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.getUserInfo(UserInfo.token, userId, groupId),
                {
                    // Replaces any role chosen earlier with the one the server returns.
                    role = it.data!!
                    onComplete()
                },
                { onError() },
                showLoading = false
        )
    }

    fun saveUserInfo() {
        UserInfo.mobile = role.mobile
        UserInfo.userId = role.userId
        UserInfo.userName = role.userName
        UserInfo.groupId = role.groupId
        UserInfo.hasPayPass = role.hasPayPass
        UserInfo.collectionNotify = role.collectionNotify
        UserInfo.orderNotify = role.orderNotify
        UserInfo.notification = role.notification

        // A null field on obj leaves the matching UserInfo value unchanged.
        role.obj?.run {
            shopHoursClose?.also { UserInfo.shopHoursClose = it }
            shopHoursOpen?.also { UserInfo.shopHoursOpen = it }
            shopsId?.also { UserInfo.shopsId = it }
            status?.also { UserInfo.status = it }
            shopsUrl?.also { UserInfo.shopsUrl = it }
            // Tries name, then shopsName, then craftsmanName, and if all are null it throws after
            // the earlier fields have already been written.
            UserInfo.name = name ?: shopsName ?: craftsmanName ?: throw Exception("not have name")
        }
    }

    fun setToken(onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.setToken(role.userId, PushManager.getInstance().getClientid(App.instance)),
                { onComplete() },
                { onError() }
        )
    }
}
