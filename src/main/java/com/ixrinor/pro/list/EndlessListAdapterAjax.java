package com.ixrinor.pro.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixrinor.pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Станадртный Адаптер для бесконечной подгрузки элементов с р-та посредством AJAX 
 *
 * @param <T> - тип элементов списка
 */
public abstract class EndlessListAdapterAjax<T extends Serializable> extends BaseAdapter {

	protected final LayoutInflater mInflater;
	private final View mProgressView;
	protected static final int ITEM_TYPE = 1, PROGRESS_ITEM = 2;
	private boolean mEverythingDownloaded = false, isDownloading = false;

	protected ArrayList<T> mData = new ArrayList<T>();
	protected long mOffset = 0;
	private int mLimit = 20;
	

	public EndlessListAdapterAjax(Context context) {
		mInflater = LayoutInflater.from(context);
		mProgressView = mInflater.inflate(R.layout.endless_list_loading_element, null);
	}

	public boolean isEmpty() {
		return mData == null || mData.isEmpty();
	}

	/**
	 * Метод, вызвав который будет происходить загрузка в список заново
	 */
	public void loadNewData() {
		mEverythingDownloaded = false;
		mOffset = 0;
		isDownloading = true;
		loadData(mOffset, mLimit);
	}

	@Override
	public int getCount() {
		//если никакие данные в адаптер еще не добавлены, писать progress bar не надо
		//или когда все данные уже подгружены
		if (isEmpty() || mEverythingDownloaded) {
			return mData != null ? mData.size() : 0;
		} else {
			//если данные загрузились писать loading item 
			return mData.size() + 1;
		}
	}

	@Override
	public T getItem(int position) {
		if (position == mData.size())
			return null;
		else
			return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getId(position);
	}

	@Override
	public int getItemViewType(int position) {
		//подгрузка последнего элемента - всегда loading
		if (mEverythingDownloaded) {
			return ITEM_TYPE;
		} else {
			return position == getCount() - 1 ? PROGRESS_ITEM : ITEM_TYPE;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//если мы в последних mLimit доехали до списка и он еще не скачивается 
		//и данные все еще доступны
		if (!isDownloading && !mEverythingDownloaded && getCount() - position < mLimit) {
			isDownloading = true;
			loadData(mOffset, mLimit);
		}
		
		int type = getItemViewType(position);
		if (type == PROGRESS_ITEM)
			return mProgressView;
		else
			return getItemView(position, convertView, parent);
	}

	/**
	 * В классе реализации этого адаптера будет смотреться такой то параметр и идти грузиться нужная страница
	 *
	 * @param idStart - с которого грузить
	 * @param idLimit - сколько грузить
	 */
	protected abstract void loadData(long idStart, int idLimit);

	protected void addDownloadedData(T[] arr, boolean needCache) {
		addDownloadedData(Arrays.asList(arr), needCache);
	}

	/**
	 * Метод добавит скачанные данные,
	 * проверит не нужно ли кэширование,
	 * остались ли элементы на р-те для следующей загрузки
	 *
	 * @param data
	 */
	protected void addDownloadedData(final List<T> data, boolean needCache) {
		if (needCache) { //нужно кэширование
			new Thread(new Runnable() {
				@Override
				public void run() {
					cacheData(data);
				}
			}).start();
		}

		if (data == null || data.isEmpty()) { //если ничего нет или все скачалось
			mEverythingDownloaded = true;
		}

		if (data != null && !data.isEmpty()) {
			mData.addAll(data);
			mOffset += mLimit;
		}

		notifyDataSetChanged(); //и только тут уже все отобразится
		isDownloading = false;
	}

	/**
	 * Метод кэширования скачанных данных, вызывается в отдельном потоке
	 *
	 * @param data
	 */
	protected abstract void cacheData(List<T> data);

	/**
	 * пулл элемента
	 *
	 * @param position
	 * @return - возвращает id из итема, который в listview находится на position
	 */
	protected abstract long getId(int position);
	
	/**
	 * Пулл вьюхи
	 *
	 * @param position
	 * @param view
	 * @param parent
	 * @return - вьюха для элемента с таким-то позицей
	 */
	protected abstract View getItemView(int position, View view, ViewGroup parent);

	
	
	public boolean setState(String key, Bundle state) {
		Serializable s = state != null ? state.getSerializable(key) : null;

		//если состояние нашлось
		if (s != null && s instanceof Snapshot) {
			//распаковываем и заносим в адаптер
			Snapshot<T> snap = (Snapshot<T>) s;
			mEverythingDownloaded = snap.everyThingDownloaded;
			mOffset = snap.id;
			mLimit = snap.limit;
			mData = snap.data;

			//отображаем
			notifyDataSetChanged();

			return true;
		}
		return false;
	}

	/**
	 * Метод необходим для сохранения состояния адаптера в Bundle перед сменой активити
	 *
	 * @param key
	 * @param dest
	 */
	public void saveInstanceState(String key, Bundle dest) {
		dest.putSerializable(key, getSnapshot());
	}

	/**
	 * Снимок текущего состояния адаптера
	 *
	 * @return
	 */
	private Serializable getSnapshot() {
		Snapshot<T> s = new Snapshot<T>();
		s.everyThingDownloaded = mEverythingDownloaded;
		s.id = mOffset;
		s.limit = mLimit;
		s.data = mData;
		return s;
	}

	/**
	 * Сохраняемое состояние адаптера
	 *
	 * @param <T>
	 */
	private static class Snapshot<T extends Serializable> implements Serializable {
		public boolean everyThingDownloaded;
		public long id;
		public int limit;
		public ArrayList<T> data;
	}
}
