package calnetra;

import common.cache.urlfilter.UrlFilterCache;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;
import enterbean.MD5;

import enterepknl.OptSesEJBBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.ejb.EJBException;

import org.apache.commons.lang.StringUtils;

public class CalneTraSesBean {

	static Logger log=new Logger();	

	String strCommonIP = "";
	String strCommonUser = "";

	private static boolean isSortColumn(String key) {
		return Arrays.asList("c_id", "c_subject", "c_gesnam", "c_createdate",
				"c_contractdate", "c_amt", "c_stageid", "c_status", "c_user").contains(key);
	}

	/**
	 * 按条件查询销售机会列表（可按客户名称或主题过滤），返回当前页的表格XML及总条数。
	 */
	public HashMap getCalneTraList(String tenantID,String stfcod,String userid,String stfnum,
			int pageCount,int pageIndex,String stageid,String strkey,String strord,String myStatus,String hlpmrk) {	
		HashMap hm = new HashMap();
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();		
		ArrayList al_Tmp1 = new ArrayList();		
		DBManipulation1 dbManipulation = null;
		String usr_id = "";
		String strSql = "";
		String adminflg="N";
		String dptadminfalg="";
		String rowXML="";
		String sid = "";
		String language = "";
		String stfnam = "" ;//登录人的员工姓名，用于查找其管理的部门
		String dptcod = "" ; 
		int i = 0;
		int count = 0;
		String strWhere = "";	
				
		StringBuffer strXML=new StringBuffer();
		try {
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			if(tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			if(StringUtils.isNotBlank(hlpmrk)) {
				strWhere = new StringBuilder(" and (upper(c_gesnam) like upper('%")
						.append(hlpmrk.trim().replace("'", "''")).append("%') or upper(c_subject) like upper('%")
						.append(hlpmrk.trim().replace("'", "''")).append("%'))").toString();
			}
			adminflg=getCustOrMultiManageflg(tenantID,userid,"Y");
			dptadminfalg=getCustOrMultiManageflg(tenantID,userid,"M");
			language = optSesEJB.getOptUsrSet(tenantID,userid,"LANGUAGEFLG");
			language = Utils.nullToDefault(language, "zh-cn");
			final boolean isCnN = language.equals("en-us");
			
			//如果不是查询全部，则查出该员工的usrid。
			if(!stfnum.equals("all") && !stfnum.equals("") && !stfnum.equals(stfcod)){
				al_Tmp1 = getUseridForStfnum(tenantID,stfnum);
				//如果找到，则查询该员工的数据，没找到的话，则让它找不到数据。
				if(al_Tmp1.size() > 0){
					usr_id = "'"+al_Tmp1.get(0).toString().trim().replace("'", "''")+"'";
				}else{
					usr_id = "'::&&'";
				} //end if : size>0
			}else{
				//如果不是管理员，则只显示该登录人相关的数据。
				if(stfnum.equals("all") && !adminflg.equals("Y")){		
					if(dptadminfalg.equals("M")){
						stfnam = getStfnam(tenantID,userid);
					if(!stfnam.equals("")){
						dptcod = getDptInfoManage(tenantID,stfnam);
						}
					}
					//如果是部门管理者，得到其所管理部门中的usr_id的拼串。
					if(dptcod.length()>0){
						usr_id = getUsrIdStrByMoreDptnum(tenantID,dptcod);
					}else{
					  usr_id = "'"+userid.replace("'", "''")+"'";
					}
					
				}else {
					if (stfnum.equals(stfcod))
						usr_id = "'"+ userid.replace("'", "''")+"'";
				}
			}			
			
			String strkeytmp = "";
			String strordtmp = "";
			if (strkey.equals("")) {
				strkeytmp = "c_id";
			} else if (strkey.equals("c_possibility")) {
				strkeytmp = "a.c_possibility";
			} else if (strkey.equals("c_stagetime")){
			    strkeytmp = "c_stagedate";
			}else if (isSortColumn(strkey)) {
				strkeytmp = strkey;
			}else {
				strkeytmp = "c_id";
			}

			if (strord.equals("") || strord.equals("1")) {
				strordtmp = "desc";
			} else {
				strordtmp = "asc";
			}
			//表头部分
			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			strXML.append("</metadata>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");

			//数据表头
			if (!isCnN) {				
				strXML.append("<column type=\"ch\" id=\"c_id\" align=\"center\" sort=\"c_id\">选择</column>");
				strXML.append("<column type=\"ro\" id=\"c_subject\" width=\"370\" align=\"center\" sort=\"c_subject\">主题</column>");
				strXML.append("<column type=\"oWin\" id=\"c_gesnam\" width=\"175\" align=\"center\" sort=\"c_gesnam\">客户名称</column>");
				if (strkeytmp.equals("c_createdate") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"70\" align=\"center\" sort=\"c_createdate\"><![CDATA[创建日期<img id=\"itemc_createdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"70\" align=\"center\" sort=\"c_createdate\"><![CDATA[创建日期<img id=\"itemc_createdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_contractdate") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"70\" align=\"center\" sort=\"c_contractdate\"><![CDATA[预计订单日期<img id=\"itemc_contractdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"70\" align=\"center\" sort=\"c_contractdate\"><![CDATA[预计订单日期<img id=\"itemc_contractdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_amt") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[金额<img id=\"itemc_amt\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[金额<img id=\"itemc_amt\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_stageid") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[阶段<img id=\"itemc_stageid\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[阶段<img id=\"itemc_stageid\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_stagetime") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"100\" align=\"center\" sort=\"c_stagetime\"><![CDATA[阶段停留天数<img id=\"itemc_stagetime\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"100\" align=\"center\" sort=\"c_stagetime\"><![CDATA[阶段停留天数<img id=\"itemc_stagetime\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_possibility") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"70\" align=\"center\" sort=\"c_possibility\"><![CDATA[可能性<img id=\"itemc_possibility\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"70\" align=\"center\" sort=\"c_possibility\"><![CDATA[可能性<img id=\"itemc_possibility\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");			
				strXML.append("<column type=\"ro\" id=\"c_status\" width=\"50\" align=\"center\" sort=\"c_status\">状态</column>");
				strXML.append("<column type=\"ro\" id=\"c_user\" width=\"60\" align=\"center\" sort=\"c_user\">负责人</column>");
				strXML.append("<column type=\"img\" id=\"propulsion\" width=\"60\" align=\"center\" sort=\"propulsion\">推进历史</column>");
				strXML.append("<column type=\"img\" id=\"editchance\" width=\"40\" align=\"center\" sort=\"editchance\">修改</column>");
			}else {
				strXML.append("<column type=\"ch\" id=\"c_id\" width=\"50\" align=\"center\" sort=\"c_id\">Choose</column>");
				strXML.append("<column type=\"ro\" id=\"c_subject\" width=\"270\" align=\"center\" sort=\"c_subject\">Theme</column>");
				strXML.append("<column type=\"oWin\" id=\"c_gesnam\" width=\"140\" align=\"center\" sort=\"c_gesnam\">Customer name</column>");
				if (strkeytmp.equals("c_createdate") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"80\" align=\"center\" sort=\"c_createdate\"><![CDATA[Create date<img id=\"itemc_createdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"80\" align=\"center\" sort=\"c_createdate\"><![CDATA[Create date<img id=\"itemc_createdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_contractdate") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"130\" align=\"center\" sort=\"c_contractdate\"><![CDATA[Expected order date<img id=\"itemc_contractdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"130\" align=\"center\" sort=\"c_contractdate\"><![CDATA[Expected order date<img id=\"itemc_contractdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_amt") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[Amt<img id=\"itemc_amt\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[Amt<img id=\"itemc_amt\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_stageid") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[Stage<img id=\"itemc_stageid\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[Stage<img id=\"itemc_stageid\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_stagetime") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"80\" align=\"center\" sort=\"c_stagetime\"><![CDATA[Stage stay<img id=\"itemc_stagetime\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"80\" align=\"center\" sort=\"c_stagetime\"><![CDATA[Stage stay<img id=\"itemc_stagetime\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_possibility") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"80\" align=\"center\" sort=\"c_possibility\"><![CDATA[Possibility<img id=\"itemc_possibility\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"80\" align=\"center\" sort=\"c_possibility\"><![CDATA[Possibility<img id=\"itemc_possibility\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					strXML.append("<column type=\"ro\" id=\"c_status\" width=\"50\" align=\"center\" sort=\"c_status\">State</column>");
					strXML.append("<column type=\"ro\" id=\"c_user\" width=\"100\" align=\"center\" sort=\"c_user\">Person in charge</column>");
					strXML.append("<column type=\"img\" id=\"propulsion\" width=\"90\" align=\"center\" sort=\"propulsion\">Advance history</column>");
					strXML.append("<column type=\"img\" id=\"editchance\" width=\"40\" align=\"center\" sort=\"editchance\">Modify</column>");
			}
			strXML.append("</head>");
			dbManipulation = new DBManipulation1("usr", tenantID);
			if (myStatus==null || myStatus.equals("")){
				myStatus="3";
			}else{
				myStatus=myStatus.trim();
			}			
			if (stageid.equals("") || stageid.equals("all")) {
				strSql = " SELECT a.c_id,c_user,c_gesnum,c_subject,"
						+ "substring(c_createdate,0,11) as c_createdate,"
						+ "substring(c_contractdate,0,11) as c_contractdate, "
						+ "c_amt,c_stageid,a.c_possibility"
						+",a.c_remark,(getdate()-c_stagedate) as stagetime,c_status,(SELECT top 1 "
						+ "c_gesnam FROM tba_gescod where c_gesnum=a.c_gesnum) as c_gesnam FROM "
						+ tenantID
						+".tba_calnetra a "
						+" left join "+ tenantID
						+".tba_salestage on a.c_stageid=tba_salestage.c_id where c_status = '"
						+ myStatus.replace("'", "''") + "'";
				//指定员工或非管理员时，按负责人过滤
				if (!stfnum.equals("all") || !adminflg.equals("Y")) {
							strSql = strSql.concat(" and c_user in ("+ usr_id + ") ");
				}
				strSql += strWhere;
				if (strkeytmp.equals("c_id")){
					strSql = strSql.concat(" order by a.c_id "+ strordtmp);
				}else{
				   strSql = strSql.concat(" order by "+ strkeytmp +" "+ strordtmp);
				}
			} else {
				strSql = " SELECT c_id,c_user,c_gesnum,c_subject,"
						+ "substring(c_createdate,0,11) as c_createdate,"
						+ "substring(c_contractdate,0,11) as c_contractdate, "
						+ "c_amt,c_stageid,c_possibility"
						+",c_remark,(getdate()-c_stagedate) as stagetime,c_status,(SELECT top 1 "
						+ "c_gesnam FROM tba_gescod where c_gesnum=a.c_gesnum) as c_gesnam FROM "
						+ tenantID
						+".tba_calnetra as a "
						+ "where c_stageid='"
						+ stageid.replace("'", "''")
						+ "' "
						+ " and c_status = '" + myStatus.replace("'", "''") + "'";
				//指定员工或非管理员时，按负责人过滤
				if (!stfnum.equals("all") || !adminflg.equals("Y")) {
						    	strSql = strSql.concat(" and c_user in ("+ usr_id + ") ");
				}
				strSql += strWhere;
				strSql = strSql.concat(" order by "+ strkeytmp +" "+ strordtmp);
			}	
			al_Tmp = dbManipulation.execSQL(strSql, 13);
			
			sid = UrlFilterCache.getInstance("").getUrlFilter("", "entersoft-sid").getParameter();
			
            String gesnum = "";
            String status = "";
            String tmpgesnum = "";
            int istat;
			for (i = 0; i < al_Tmp.size(); i++, count++) {
				//只输出当前页的数据
				if (count >= (pageCount * (pageIndex - 1)) && count < (pageCount * pageIndex)) {
					al_Tmp2 = (ArrayList) al_Tmp.get(i);
					gesnum = al_Tmp2.get(2).toString().trim();
					status = al_Tmp2.get(11).toString().trim();
					if (status == null)
						status = "-1";
					istat = Integer.parseInt(status);
					
					if (!isCnN) {
						switch (istat) {
						case 0:
							status = "失败";
							break;
						case 1:
							status = "成功";
							break;
						case 2:
							status = "搁置";
							break;
						case 3:
							status = "跟踪";
							break;
						default:
							status = "未知";
						}
					}else {
						switch (istat) {
						case 0:
							status = "Failure";
							break;
						case 1:
							status = "Success";
							break;
						case 2:
							status = "Shelve";
							break;
						case 3:
							status = "Track";
							break;
						default:
							status = "Unknown";
						}
					}
					tmpgesnum = URLEncoder.encode(gesnum, "UTF-8");
					rowXML="";
                    rowXML+="<row id=\"" + al_Tmp2.get(0).toString().trim() + "\">";
					rowXML+="<cell>0</cell>";										
					rowXML+="<cell><![CDATA[" + al_Tmp2.get(3).toString().trim() + "]]></cell>";					
					rowXML+="<cell><![CDATA[" + getGesnam(tenantID,gesnum) + "^openModSubWin(\"../module/r0511_lst_new.jsp?gesnum=" 
					        + tmpgesnum + "&mid="+ 
							MD5.MD5StrEncodeToStr(sid+tmpgesnum)+
							"\",\"r0511_lst_salechance\",\"top=0,left=0,width=620,height=580,scrollbars=no\")]]></cell>";
					rowXML+="<cell>" + al_Tmp2.get(4).toString().trim() + "</cell>";
					rowXML+="<cell>" + al_Tmp2.get(5).toString().trim() + "</cell>";
					rowXML+="<cell>" + al_Tmp2.get(6).toString().trim() + "</cell>";
					rowXML+="<cell><![CDATA["
						        + getSaleStageName(tenantID,al_Tmp2.get(7).toString().trim())
						        + "]]></cell>";
					rowXML += "<cell><![CDATA["+al_Tmp2.get(10).toString().trim()+"]]></cell>";
					rowXML += "<cell><![CDATA["+ al_Tmp2.get(8).toString().trim()+"]]></cell>";
	                rowXML += "<cell><![CDATA["+ status+"]]></cell>";
					//添加负责人数据
	                rowXML += "<cell>" + getStfnam(tenantID,al_Tmp2.get(1).toString().trim()) + "</cell>";					
					rowXML += "<cell><![CDATA[../image/edit_history.png^修改^^^openModSubWin2(\"../chance/calneTraHistory.jsp?c_id="
						+  al_Tmp2.get(0).toString().trim()	+ "\",\"saleChanceHistory\",\"width=550,height=300,scrollbars=no\")]]></cell>";
					rowXML += "<cell><![CDATA[../image/edit_modify.png^修改^^^openModSubWin(\"../chance/calneTraEdit.jsp?formId=toUpd&c_id="
						+  al_Tmp2.get(0).toString().trim()	+ "\",\"saleChanceEdit\",\"width=550,height=350,scrollbars=no\")]]></cell>";
					rowXML += "</row>";	
					strXML.append(rowXML);
				}
			}
			//end of for
			strXML.append("</rows>");
			strXML.append("</metadata>");
			hm.put("strXML", strXML);
			hm.put("totalnum", Integer.toString(al_Tmp.size()));
		}catch (Exception ex) {
			System.out.println( "CalneTraSesBean-->getCalneTraList-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,"CalneTraSesBean", "getCalneTraList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try {
			   dbManipulation.disConnect();
			}catch(Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}
}
