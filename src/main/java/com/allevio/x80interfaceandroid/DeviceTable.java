/*
 * Lays out device views in rows that fit the table's width, wrapping to a new row when the next
 * view would overflow. add and clear change deviceList and then rebuild, and a width change also
 * rebuilds because the packing depends on it. refreshDevice either updates an existing device by
 * MAC address or, when given null, drops expired devices and rebuilds if any were removed. Rows
 * are built and filled at once but attached to the table through post, after the current pass.
 */
package com.allevio.x80interfaceandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.rigado.rigablue.RigAvailableDeviceData;

import java.util.ArrayList;
import java.util.List;

public class DeviceTable extends TableLayout {

    private static final String TAG = "DeviceTable";
    private List<TableRow> rowList;
    private List<Device> deviceList;

    public DeviceTable(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        rowList = new ArrayList<>();
        deviceList = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw)
            updateTable();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    private void updateTable() {

        // Each old row releases its device views first, because a view that still has a parent
        // cannot be added to a new row.
        for (TableRow tableRow : rowList)
            tableRow.removeAllViews();
        removeAllViews();
        rowList.clear();

        if (deviceList == null)
            return;

        int i = 0;

        while (i < deviceList.size()) {
            TableRow tableRow = (TableRow) View.inflate(getContext(), R.layout.device_row_template, null);
            // Measuring with the table's width as EXACTLY makes the row's measured width equal
            // that width, which is the limit for packing.
            tableRow.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.AT_MOST));

            int rowWidth = 0;
            int maxWidth = tableRow.getMeasuredWidth();

            // With a width of 600 and views of 250 each, 250 and 500 fit. 750 overflows with two
            // children present, so the third view starts the next row.
            while (i < deviceList.size()) {
                View deviceView = deviceList.get(i).deviceView;
                rowWidth += deviceView.getMeasuredWidth();
                // An empty row always takes at least one device so the loop advances
                if (rowWidth > maxWidth && tableRow.getChildCount() > 0)
                    break;
                tableRow.addView(deviceView);
                i++;
            }

            rowList.add(tableRow);


            post(new Runnable() {
                TableRow row;

                private Runnable init(TableRow row1) {
                    row = row1;
                    return this;
                }

                @Override
                public void run() {
                    // A later rebuild may already have dropped this row.
                    if (rowList.contains(row))
                        addView(row);
                }
            }.init(tableRow));
        }
    }

    public void add(Device device) {
        deviceList.add(device);
        // The device's view is built before the rebuild, so the table has a view to place.
        device.makeView(getContext());
        updateTable();
    }

    public void clear() {
        deviceList.clear();
        updateTable();
    }

    public boolean refreshDevice(RigAvailableDeviceData deviceData) {

        if (deviceData == null) {
            long time = System.currentTimeMillis();
            boolean updatedTable = false;

            int i = 0;

            while (i < deviceList.size()) {
                // After a removal the next device shifts into index i, so i is not advanced.
                if (deviceList.get(i).deviceExpired(time)) {
                    deviceList.remove(i);
                    updatedTable = true;
                    continue;
                }

                i++;
            }


            if (updatedTable)
                updateTable();

            // When called with null, the result tells whether any devices remain.
            return deviceList.size() > 0;

        } else {

            for (int i = 0; i < deviceList.size(); i++) {
                Device device = deviceList.get(i);
                // Devices are matched by exact address string; the first match is updated and true
                // is returned.
                if (device.MACAddress().compareTo(deviceData.getBluetoothDevice().getAddress()) == 0) {
                    device.refreshDevice(deviceData);
                    return true;
                }
            }
        }

        // An unknown device is not added here; false tells the caller it was not found.
        return false;
    }
}
