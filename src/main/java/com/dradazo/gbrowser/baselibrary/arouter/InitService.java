/*
 * Marker type for ARouter providers that adds nothing to IProvider.
 */
package com.dradazo.gbrowser.baselibrary.arouter;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface InitService extends IProvider {
}
