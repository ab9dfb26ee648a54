/*
 * Shows vehicles in a RecyclerView, tracks one tapped row as selected, and marks the row whose id
 * equals the current dispatch vehicle id. Tapping a row moves the selection, redraws the old and
 * new rows, then passes the vehicle to onVehicleSelected. A selected row that is not the dispatch
 * vehicle shows a button that hands the vehicle to the optional onSetCurrentVehicle. The holders
 * and the adapter share selectedPosition, and replacing the list resets it to -1.
 */
package com.selderix.driver

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class VehicleAdapter(
    private var vehicles: MutableList<Vehicle>,
    private var currentDispatchVehicleId: Int,
    private val onVehicleSelected: (Vehicle) -> Unit,
    private val onSetCurrentVehicle: ((Vehicle) -> Unit)? = null
) : RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder>() {

    /**
     * A value of -1 means no row is selected; it stores an adapter position rather than a vehicle
     * id, so it must be cleared whenever the list contents change.
     */
    private var selectedPosition = -1

    inner class VehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val plateTextView: TextView = itemView.findViewById(R.id.vehiclePlateText)
        private val infoTextView: TextView = itemView.findViewById(R.id.vehicleInfoText)
        private val radioButton: RadioButton = itemView.findViewById(R.id.vehicleRadioButton)
        private val currentDispatchBadge: TextView = itemView.findViewById(R.id.currentDispatchBadge)
        private val setCurrentVehicleButton: Button = itemView.findViewById(R.id.setCurrentVehicleButton)

        fun bind(vehicle: Vehicle, isSelected: Boolean, isCurrentDispatch: Boolean) {
            plateTextView.text = vehicle.plateNumber
            infoTextView.text = "${vehicle.vehicleType} | ${vehicle.brand} ${vehicle.model} | ${vehicle.color}"
            radioButton.isChecked = isSelected

            // Show/hide current dispatch badge
            if (isCurrentDispatch) {
                currentDispatchBadge.visibility = View.VISIBLE
                setCurrentVehicleButton.visibility = View.GONE
            } else if (isSelected) {
                currentDispatchBadge.visibility = View.GONE
                setCurrentVehicleButton.visibility = View.VISIBLE
            } else {
                currentDispatchBadge.visibility = View.GONE
                setCurrentVehicleButton.visibility = View.GONE
            }

            // Both listeners are reattached on every bind so that the captured vehicle matches the
            // row currently shown after recycling.
            setCurrentVehicleButton.setOnClickListener {
                onSetCurrentVehicle?.invoke(vehicle)
            }

            itemView.setOnClickListener {
                val oldPosition = selectedPosition
                selectedPosition = bindingAdapterPosition
                // When nothing was selected before, only the new row is redrawn; moving from row 2
                // to row 5 rebinds both rows.
                if (oldPosition >= 0) {
                    notifyItemChanged(oldPosition)
                }
                notifyItemChanged(selectedPosition)
                onVehicleSelected(vehicle)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle, parent, false)
        return VehicleViewHolder(view)
    }

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        val vehicle = vehicles[position]
        holder.bind(vehicle, position == selectedPosition, vehicle.id == currentDispatchVehicleId)
    }

    override fun getItemCount(): Int = vehicles.size

    fun updateVehicles(newVehicles: List<Vehicle>, dispatchVehicleId: Int) {
        // Clears and refills the list given to the constructor in place, then drops the selection
        // because old positions may now point at different vehicles.
        vehicles.clear()
        vehicles.addAll(newVehicles)
        currentDispatchVehicleId = dispatchVehicleId
        selectedPosition = -1
        notifyDataSetChanged()
    }

    fun updateDispatchVehicleId(dispatchVehicleId: Int) {
        this.currentDispatchVehicleId = dispatchVehicleId
        notifyDataSetChanged()
    }

    fun getSelectedVehicle(): Vehicle? {
        // Returns null when nothing is selected or the stored position falls outside the current
        // list.
        return if (selectedPosition >= 0 && selectedPosition < vehicles.size) {
            vehicles[selectedPosition]
        } else null
    }
}
