package common.utils;

import enterepknl.UsrPrmSesEJBBean;

/**
 * 客户查询权限: limits a user's queries to the customers they may see.
 */
public class PrgForCstQry
{
	/**
	 * "" for a user granted watalltrk, else a condition on the outer c_gesnum that keeps the user's own customers.
	 */
	public static String getCustomQryPrilege(String tenantID, String userID) {
		if (new UsrPrmSesEJBBean().getSubPrmGrpOrUsrDtl(tenantID, "watalltrk", new Character('U')).contains(userID)) {
			return "";
		}
		return " and c_gesnum in (select c_gesnum from " + tenantID + ".tba_gescod where c_user='"
				+ Utils.nullToSpace(userID).replace("'", "''") + "')";
	}
}
