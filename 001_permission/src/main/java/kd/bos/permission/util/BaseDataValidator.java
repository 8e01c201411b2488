/*
 * Validates a single string value while the object is being constructed. A blank value records a
 * "cannot be empty" message unless blanks are allowed; otherwise prepare() and then check() run,
 * and a KDBizException from either becomes the message. Callers read getErrorMsg() after
 * construction, where null means nothing was recorded.
 */
package kd.bos.permission.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataValidator {

	private static final Log log = LogFactory.getLog(BaseDataValidator.class);

	protected String checkObj;
	protected String checkObjName;
	protected String errorMsg;

	public BaseDataValidator(String checkObj, String checkObjName, boolean blankAble) {
		this.checkObj = checkObj;
		this.checkObjName = checkObjName;

		if (StringUtils.isBlank(checkObj)) {
			if (!blankAble) {
				// 默认不能空
				addErrorMsg(checkObjName + ResManager.loadKDString("不能为空。", "BaseDataValidator_0",
						"bos-mservice-permission", new Object[0]));
			}
		} else {
			// 进行数据的校验。
			validate();
		}

	}

	private final void validate() {
		// If prepare() throws a KDBizException, check() is skipped; any other exception leaves the
		// constructor.
		try {
			prepare();
			check();
		} catch (KDBizException e) {
			// 有问题。
			addErrorMsg(e.getMessage());
		}

	}

	/**
	 * 添加错误消息。
	 * 
	 * @param errorMsg
	 */
	public final void addErrorMsg(String errorMsg) {
		// Each call replaces the previous message, so only the last one is kept.
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	/**
	 * 子类实现数据准备的接口。
	 */
	public void prepare() {
		log.debug("默认数据准备处理。");
	}

	/**
	 * 子类实现校验的方法。
	 */
	public void check() {
		log.debug("默认校验规则。");
	}

}
