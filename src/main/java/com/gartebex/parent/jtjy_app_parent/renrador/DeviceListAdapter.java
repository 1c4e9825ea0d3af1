/*
 * Keeps an in-memory list of DeviceEntity objects and renders each as a row whose deviceName view
 * shows the text from b(). Devices with equal c() values are dropped on add. Rows reuse inflated
 * views through a holder kept in each view's tag. A second part, keyed by address, pairs a Handler
 * with RemoveDeviceTask runnables that take a device out of both the list and the address map and
 * refresh the view. cancelPendingRemovals withdraws everything queued on that Handler.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renrador.model.entity.DeviceEntity;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter listing pen devices.
 */
public class DeviceListAdapter extends BaseAdapter {
	private ArrayList<DeviceEntity> devices;
	private LayoutInflater inflater;
	private Activity activity;

	public DeviceListAdapter(Activity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		devices = new ArrayList<DeviceEntity>();
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// RemoveDeviceTask runs on the thread that built the adapter.
		handler = new Handler();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	public DeviceEntity getDevice(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever an earlier device leaves the list.
		return position;
	}

	/**
	 * Linear scan: a device whose c() equals that of one already listed is ignored without a
	 * refresh, so the first entry seen for a given c() value is the one kept. Only a real addition
	 * calls notifyDataSetChanged.
	 */
	public void addDevice(DeviceEntity device) {
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).c().equals(device.c())) {
				return;
			}
		}
		devices.add(device);
		notifyDataSetChanged();
	}

	/**
	 * Clear the list.
	 */
	public void clear() {
		devices.clear();
	}

	@Override
	public View getView(int position, View ConvertView, ViewGroup parent) {
		DeviceViewHolder viewHolder;
		View view = ConvertView;
		// A recycled row was built by the else branch below, so its tag already holds a
		// DeviceViewHolder and the findViewById lookups are skipped.
		if (view != null) {
			viewHolder = (DeviceViewHolder) view.getTag();
		} else {
			// 实例化子项布局，并绑定相应的布局管理器
			view = inflater.inflate(R.layout.robot_pen_adapter_item,null);
			viewHolder = new DeviceViewHolder(view);
			
			view.setTag(viewHolder);
		}

		DeviceEntity device = getDevice(position);
		String deviceName = device.b();
		viewHolder.deviceName.setText(deviceName);
		viewHolder.renameIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return view;
	}

	/**
	 * 内容显示 控件
	 */
	private class DeviceViewHolder{
		public DeviceViewHolder(View view) {
			deviceName = (TextView) view.findViewById(R.id.deviceName);
			renameIcon = (ImageView) view.findViewById(R.id.devicerename);
		}

		public TextView deviceName;
		public ImageView renameIcon;
	}
	
	
	final int removeDelayMs = 5000;
	Handler handler;
	HashMap<String, DeviceEntity> devicesByAddress = new HashMap<String, DeviceEntity>();
	HashMap<String, RemoveDeviceTask> pendingRemovals = new HashMap<String, RemoveDeviceTask>();

	/**
	 * When run, removes one device by address. It drops the pending entry first, then finds the
	 * device stored in devicesByAddress in the list by equals(). It removes that device from both
	 * collections before refreshing the view. The body does nothing below API 21.
	 */
	class RemoveDeviceTask implements Runnable {
		String address;

		public RemoveDeviceTask(String address) {
			this.address = address;
		}

		public void run() {

			if (Build.VERSION.SDK_INT >= 21) {

				pendingRemovals.remove(address);
				DeviceEntity device = devicesByAddress.get(address);
				int position = devices.indexOf(device);

				devices.remove(position);
				devicesByAddress.remove(address);

				notifyDataSetChanged();
			}

		}
	}

	public void cancelPendingRemovals() {
		// A null token removes every callback and message posted to this handler, not only removal
		// tasks. The map is then cleared so it matches the now-empty queue.
		handler.removeCallbacksAndMessages(null);
		pendingRemovals.clear();
	}
}
