package tv.zaltato.android.player;

import android.view.Surface;

import java.lang.ref.SoftReference;

abstract public class PlayerCommon {
	private Surface surface;

	PlayerCommon() {}

	/**
	 * Освобождает ресурсы плеера
	 */
	abstract public void release();

	/**
	 * Останавливает проигрывание потока
	 */
	abstract public void stopWithoutClear();

	/**
	 * Пауза
	 */
	abstract public void Pause();

	/**
	 * Возобновление проигрывания
	 */
	abstract public void Play();

	abstract public void PlayPause();

	abstract public void stop();

	void setSurface(Surface surface) {
		setSurfaceImplement(surface);
	}

	// устанавливает поверхность для вывода изображения
	abstract void setSurfaceImplement(Surface surface);

	// удаляет поверхность из вывода изображения
	void removeSurface(Surface surface) {
		removeSurfaceImplement(surface);
	}

	// удаляет поверхность из вывода изображения
	abstract void removeSurfaceImplement(Surface surface);

	/**
	 * Готовит поток к проигрыванию.
	 *
	 * @param url адрес потока
	 */
	abstract public void prepare(String url);

	void setVolume(float vol) {

	}

	void setSpeed(float speed) {

	}

	abstract public boolean isPlaying();

	/**
	 * Only one listener is kept, and each call replaces the previous one. It is held softly and
	 * may be collected, so every use must null-check get().
	 */
	public void addListener(PlayerListener playerListener) {
		this.playerListener = new SoftReference<>(playerListener);
		onAddListener(this.playerListener);
	}

	/**
	 * Слушатель событий плеера
	 */
	protected interface PlayerListener {
		void onError(Exception er);

		void onLog(int priority, String message);

		void onErrorCode(String code);

		void onStateChanged(int state);

		void onChangeSize(int width, int height);
	}

	/**
	 * This starts as an empty reference, so get() can be called before any listener is added and
	 * returns null.
	 */
	SoftReference<PlayerListener> playerListener=new SoftReference<PlayerListener>(null);

	abstract protected void onAddListener(SoftReference<PlayerListener> sl);

	/**
	 * Устанавливает позицию для проигрывания.
	 *
	 * @param time позиция
	 */
	public abstract void seekTo(int time);

	/*
	  Состояния плеера
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_ENDED = 4;
	public static final int STATE_PREPARING = 5;

}
