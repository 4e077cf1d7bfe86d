package com.galriza.yunfugonglue.library;

/**
 * 阅读电子书，调用阅读客户端看书。 
 */
public abstract interface BookOpenListener {
	/**
	 * 打开一本书
	 * @param paramInt bookEntry 标号
	 */
	public abstract void openBook(int paramInt);
}
