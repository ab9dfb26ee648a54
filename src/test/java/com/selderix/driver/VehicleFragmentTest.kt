/*
 * Robolectric tests of VehicleFragment: each test starts from freshState, signs in a driver, adds
 * vehicles through ApiClient and hosts the fragment. It then clicks rows, buttons and dialogs,
 * waiting with idleUntil for asynchronous loads before it checks texts, badge visibility and the
 * latest toast. withVehicles must run first, because it sets screen, which list, button, item and
 * row all read.
 */
package com.selderix.driver

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VehicleFragmentTest {
    /**
     * Root view of the hosted fragment, set only by withVehicles, so the helpers throw
     * UninitializedPropertyAccessException if a test reads it before that.
     */
    private lateinit var screen: View

    private fun list() = screen.findViewById<RecyclerView>(R.id.vehicleRecyclerView)
    private fun button(id: Int) = screen.findViewById<Button>(id)
    /**
     * The row must already be bound, because findViewHolderForAdapterPosition gives null for a
     * position with no laid-out holder, and the !! then throws.
     */
    private fun item(row: Int) = list().findViewHolderForAdapterPosition(row)!!.itemView
    private fun row(row: Int, id: Int) = item(row).findViewById<View>(id)

    /** A signed-in driver whose vehicles have these plates, the last one current, on the vehicle page. */
    private fun withVehicles(vararg plates: String) {
        freshState()
        val id = signInDriver()
        // Every vehicle gets the same type, brand, model and colour, so the rows differ only by
        // plate; the ids keep the plates' order, so the last plate becomes current.
        val ids = plates.map { call { cb -> ApiClient.addDriverVehicle(id, it, "轿车5座", "丰田", "卡罗拉", "白", cb) }.getInt("vehicle_id") }
        call { ApiClient.setCurrentVehicle(id, ids.last(), it) }
        screen = hostFragment(VehicleFragment()).second.requireView()
        // The list loads asynchronously, so this waits until each plate has a row, which is four
        // rows for four plates.
        idleUntil { list().adapter!!.itemCount == plates.size }
    }

    private fun select(row: Int) {
        item(row).performClick()
        // Waits for the click to check that row's radio button before a test reads the delete
        // button.
        idleUntil { (row(row, R.id.vehicleRadioButton) as RadioButton).isChecked }
    }

    @Test
    fun listShowsTheCurrentBadgeAndAtMostFourVehicles() {
        withVehicles("京A11111", "京B22222", "京C33333", "京D44444")
        assertEquals("4/4 辆", screen.findViewById<TextView>(R.id.vehicleCountText).text.toString())
        assertEquals("京A11111", list().rowText(0, R.id.vehiclePlateText))
        assertEquals("轿车5座 | 丰田 卡罗拉 | 白", list().rowText(0, R.id.vehicleInfoText))
        // Only the last plate, made current by withVehicles, shows the badge: rows 0 to 2 are GONE
        // and row 3 is VISIBLE.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), (0..3).map { row(it, R.id.currentDispatchBadge).visibility })
        assertEquals(false, button(R.id.addVehicleButton).isEnabled)
        // performClick calls the click listener even on a disabled view, so this still reaches the
        // fragment's limit check.
        button(R.id.addVehicleButton).performClick()
        assertEquals("最多只能添加4辆车", latestToast())
    }

    @Test
    fun addChecksThePlateAndUpperCasesIt() {
        withVehicles("京A11111")
        button(R.id.addVehicleButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val plate = dialog.findViewById<EditText>(R.id.plateInput)!!
        val confirm = dialog.findViewById<Button>(R.id.confirmButton)!!
        confirm.performClick()
        assertEquals("请输入车牌号", latestToast())
        // "沪c1234" is one character short of "沪c12345", which passes the format check.
        plate.setText("沪c1234")
        confirm.performClick()
        assertEquals("车牌号格式不正确", latestToast())
        plate.setText("沪c12345")
        // The input upper-cases as the text is set, before any confirm.
        assertEquals("沪C12345", plate.text.toString())
        confirm.performClick()
        assertEquals("请输入品牌", latestToast())

        val types = call { ApiClient.getVehicleTypes(it) }.getJSONArray("vehicle_types")
        val spinner = dialog.findViewById<Spinner>(R.id.vehicleTypeSpinner)!!
        // The spinner lists the server's type names in the server's order, so index 3 is expected
        // to be SUV7座 in the info text checked at the end.
        assertEquals((0 until types.length()).map { types.getJSONObject(it).getString("type_name") },
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(3)
        listOf(R.id.brandInput to "本田", R.id.modelInput to "CR-V", R.id.colorInput to "黑").forEach { dialog.findViewById<EditText>(it.first)!!.setText(it.second) }
        confirm.performClick()
        idleUntil { list().adapter!!.itemCount == 2 }
        assertEquals("车辆添加成功", latestToast())
        assertEquals(false, dialog.isShowing)
        assertEquals("沪C12345", list().rowText(1, R.id.vehiclePlateText))
        assertEquals("SUV7座 | 本田 CR-V | 黑", list().rowText(1, R.id.vehicleInfoText))
    }

    @Test
    fun aVehicleWithoutBrandGivesTheLoadFailure() {
        freshState()
        val id = signInDriver()
        // Empty brand, model and colour skip the dialog's checks, and the fragment's load then
        // fails.
        call { ApiClient.addDriverVehicle(id, "京A11111", "轿车5座", "", "", "", it) } // as another client may
        hostFragment(VehicleFragment())
        idleUntil { latestToast() == "加载车辆信息失败" }
    }

    @Test
    fun deleteNeverTheCurrentVehicle() {
        withVehicles("京A11111", "京B22222")
        // Row 1 is the current vehicle, so selecting it disables delete and relabels the button.
        select(1)
        assertEquals(false, button(R.id.deleteVehicleButton).isEnabled)
        assertEquals("当前车辆不可删除", button(R.id.deleteVehicleButton).text.toString())
        select(0)
        assertEquals(true, button(R.id.deleteVehicleButton).isEnabled)
        // Only the confirmation dialog's positive button sends the delete, after which one row is
        // left.
        button(R.id.deleteVehicleButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { list().adapter!!.itemCount == 1 }
        assertEquals("车辆已删除", latestToast())
        assertEquals("京B22222", list().rowText(0, R.id.vehiclePlateText))
    }

    @Test
    fun setCurrentIsRefusedWhileInService() {
        withVehicles("京A11111", "京B22222")
        select(0)
        // The refusal depends on DriverDataManager.acceptance at the moment of the click: "1"
        // refuses the switch and "0" lets it through.
        DriverDataManager.acceptance = "1"
        row(0, R.id.setCurrentVehicleButton).performClick()
        assertEquals("开车状态下不能切换当前车辆，请先停车", latestToast())
        DriverDataManager.acceptance = "0"
        row(0, R.id.setCurrentVehicleButton).performClick()
        idleUntil { row(0, R.id.currentDispatchBadge).visibility == View.VISIBLE }
        assertEquals("已切换当前车辆为 京A11111", latestToast())
        assertEquals(View.GONE, row(1, R.id.currentDispatchBadge).visibility)
    }
}
