package calnetra;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import enterepknl.OptSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.ejb.EJBException;

import org.apache.commons.lang.StringUtils;

public class CalneTraSesBean  {
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser ="";



	public HashMap getCalneTraStatList(String tenantID,String stfcod,String userid, String stfnum){
	   
		HashMap hm = new  HashMap();
		Connection conn = null;

		String strSql= "";
		String stageid = "";
		String usr_id = "";
		String adminflg="N";
		String dptcod="";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strXML2 = new StringBuffer();
		StringBuffer strXML3 = new StringBuffer();
		ArrayList al_Tmp1 = new ArrayList();
		
		OptSesEJBBean optSesEJB = new OptSesEJBBean();
		String language= optSesEJB.getOptUsrSet(tenantID, userid, "LANGUAGEFLG");
		language = Utils.nullToDefault(language,"zh-cn");
		boolean isCnN = language.equals("en-us");

		try {
			if(tenantID == null || tenantID.equals("")){
				tenantID = "DBA";
			}
            adminflg = getCustOrMultiManageflg(tenantID,userid,"Y");
    	String dptadminfalg = getCustOrMultiManageflg(tenantID,userid,"M"); 
			
			if(stfnum.equals("all") || stfnum.equals("")||stfnum.equals(stfcod)){
				if(stfnum.equals("all")&& adminflg.equals("Y")){
					//不限制usr_id
				}else if(stfnum.equals("all")&& !adminflg.equals("Y")){
					if(dptadminfalg.equals("M")){
						String stfnam = getStfnam(tenantID,userid);
					  if(!stfnam.equals("")){
					    dptcod=getDptInfoManage(tenantID,stfnam);
						}					
			}
					if(dptcod.length()>0){
						usr_id=getUsrIdStrByMoreDptnum(tenantID,dptcod);
					}else{
						usr_id="'"+ StringUtils.replace(userid, "'", "''") +"'" ;
					}					
				}
				else if(stfnum.equals(stfcod)){
					usr_id="'"+ StringUtils.replace(userid, "'", "''") +"'" ;
				}
			}
			else
			{
				al_Tmp1= getUseridForStfnum(tenantID,stfnum);
                if(al_Tmp1.size()>0)
                {
				    usr_id="'"+ StringUtils.replace(al_Tmp1.get(0).toString().trim(), "'", "''") +"'" ;
                }
                else
                {
                    usr_id="'::&&'" ;    //查不到对应的usr_id，则输入非法的usr_id阻断查询，不允许跳过usr_id的过滤
                }
			}
			conn = manager.getConnection("usr", tenantID);
			Statement stmt = conn.createStatement();
			Statement stmt2 = conn.createStatement();

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			strXML.append("</metadata>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");
			
			strXML.append("<column type=\"ro\" id=\"main\" align=\"center\" sort=\"main\"></column>");
			/**
			在数据库维护销售阶段
			 begin
			*/
			strSql = " select c_id,c_name,c_order,c_finish  from " + tenantID + ".tba_salestage order by c_order";

			ResultSet rs = stmt.executeQuery(strSql);
			
			while(rs.next()){
				stageid = rs.getString("c_id").trim();
				String finish=rs.getString("c_finish");
				if("1".equals(finish))
				{
					finish="(已完成)";
				}
				else
				{
					finish="";
				}
				strXML.append("<column type=\"oWin\" id=\""+ stageid +"\" align=\"center\" sort=\""+stageid+"\">"+  rs.getString("c_name").trim()+finish  +"</column>");


				 if(stfnum.equals("all")&& adminflg.equals("Y")){
				  strSql= " SELECT isnull(sum(c_amt),0) as totalmoney,count(*) as amount " +
				  " FROM  "+ tenantID +".tba_calnetra where c_stageid="+ stageid +" "
				  ;
				}else{
					  strSql= " SELECT isnull(sum(c_amt),0) as totalmoney,count(*) as amount " +
					  " FROM  "+ tenantID +".tba_calnetra where c_stageid="+ stageid +" and c_user in ("+ usr_id +") "
					  ;
				}
				  
				ResultSet rs2 = stmt2.executeQuery(strSql);

				while(rs2.next()){
					strXML2.append("<cell><![CDATA["   + rs2.getString("amount").trim()
					                +"^RefreshGrid(\"calneTraListInner.jsp?totalnum="  + rs2.getString("amount").trim() + "&stfnum="+ stfnum  +"&stageid="+ stageid +"&myPageIndex=1\")]]></cell>");
					strXML3.append("<cell><![CDATA["   + rs2.getString("totalmoney").trim()
					                +"^RefreshGrid(\"calneTraListInner.jsp?totalnum=" + rs2.getString("amount").trim() + "&stfnum="+ stfnum  +"&stageid="+ stageid +"&myPageIndex=1\")]]></cell>");
				    
				}
				
				rs2.close();
			}
			/**
			在数据库维护销售阶段
			 end
			*/
			strXML.append("</head>");

			strXML.append("<row id=\"amount\">");
			
			if(!isCnN)
		     {
				strXML.append("<cell>数量</cell>");
		     }else
		     {
		    	strXML.append("<cell>quantity</cell>");
		     }
			
			strXML.append(strXML2);
			strXML.append("</row>");
			
			strXML.append("<row id=\"totalmoney\">");
			
			if(!isCnN)
		     {
				strXML.append("<cell>金额</cell>");
		     }else
		     {
		    	 strXML.append("<cell>amount of money</cell>");
		     }

			strXML.append(strXML3);
			strXML.append("</row>");

			rs.close();
			stmt.close();
			stmt2.close();

			strXML.append("</rows>");
			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML",strXML);


		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getCalneTraStatList-->strSql="+strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getCalneTraStatList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}





	public HashMap getOneCalneTra(String tenantID, String usr_id, String id, String formId){
		HashMap hm = new  HashMap();
		Connection conn = null;

		StringBuffer strSql= new StringBuffer();
		String selectFlg= "";
		StringBuffer strXML = new StringBuffer();

		try{
			if(tenantID == null || tenantID.equals("")){
				tenantID = "DBA";
			}
			conn = manager.getConnection("usr", tenantID);

			Statement stmt = conn.createStatement();

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			if(formId.equals("toUpd")){
				strSql.append("SELECT ");
				strSql.append("      c_id, ");
				strSql.append("      c_user, ");
				strSql.append("      c_gesnum, ");
				strSql.append("      c_subject, ");
				strSql.append("      substring(c_createdate,1,10) as c_createdate, ");
				strSql.append("      c_contractdate, ");
				strSql.append("      c_amt, ");
				strSql.append("      c_stageid, ");
				strSql.append("      c_possibility, ");
				strSql.append("      c_status, ");
				strSql.append("      c_remark, ");
				strSql.append("      substring(c_finddate,1,10) as c_finddate, ");
				strSql.append("      case when c_stagedate is null then '' else substring(c_stagedate,1,10) end as c_stagedate,isnull(c_goodnam,'') as c_goodnam ");
				strSql.append("FROM ");
				strSql.append(tenantID).append(".tba_calnetra ");
				strSql.append("where ");
                // quotes in the id are doubled so it stays inside the SQL literal
                strSql.append("      c_id=").append("'").append(StringUtils.replace(id, "'", "''")).append("'");

				ResultSet rs = stmt.executeQuery(strSql.toString());

				while(rs.next()){

					SimpleDateFormat dateFormater  =new SimpleDateFormat ("yyyy-MM-dd");
					Date  nowdate=new Date();

					String nowDate = dateFormater.format(nowdate);

					String createdate= rs.getString("c_createdate");
					String finddate= rs.getString("c_finddate");
					String stagedate= rs.getString("c_stagedate");
					int totalsettledays = 0;
					int stagesettledays = 0;
					String status=rs.getString("c_status");
					if(createdate == null)
						createdate = "";
					if(!createdate.equals("")){
						long totalsettleMills = dateFormater.parse(nowDate).getTime() - dateFormater.parse(createdate).getTime();
					 	totalsettledays = (int)(totalsettleMills/(24*3600*1000));
					}

					if(stagedate ==null)
						stagedate = "";

					if(!stagedate.equals("")) {
					   	long stagesettleMills = dateFormater.parse(nowDate).getTime() - dateFormater.parse(stagedate).getTime();
					 	stagesettledays = (int)(stagesettleMills/(24*3600*1000));
					}
					strXML.append("<item name=\"c_id\"><![CDATA["+ rs.getString("c_id").trim() +"]]></item>");
					strXML.append("<item name=\"c_subject\"><![CDATA["+ ((rs.getString("c_subject").trim() == null) ? "" : rs.getString("c_subject")) +"]]></item>");

					strXML.append("<item name=\"gesnum\"><![CDATA["+ rs.getString("c_gesnum").trim() +"]]></item>");
					strXML.append("<item name=\"gesnam\"><![CDATA["+ getGesnam(tenantID,rs.getString("c_gesnum").trim()) +"]]></item>");
					strXML.append("<item name=\"c_finddate\">"+ finddate +"</item>");

					strXML.append("<item name=\"c_contractdate\">"+ rs.getString("c_contractdate").trim().substring(0,10) +"</item>");
					strXML.append("<item name=\"c_amt\"><![CDATA["+ (rs.getString("c_amt").trim()==null?"0":rs.getString("c_amt").trim()) +"]]></item>");
					strXML.append("<item name=\"c_possibility\" value=\""+ (rs.getString("c_possibility").trim() == null ? "" : rs.getString("c_possibility")) +"\""+"  selected=\"selected\">"+ (rs.getString("c_possibility").trim() == null ? "" : rs.getString("c_possibility")) +"%</item>");

					strXML.append("<item name=\"totalsettledays\"><![CDATA["+ totalsettledays +"]]></item>");
					strXML.append("<item name=\"stagesettledays\"><![CDATA["+ stagesettledays +"]]></item>");
					strXML.append("<item name=\"c_status\" value=\""+ status +"\" selected=\"selected\">"+ status +"</item>");

					strXML.append("<item name=\"userid\"><![CDATA["+ (rs.getString("c_user").trim() == null ? "": rs.getString("c_user").trim())+"]]></item>");
					strXML.append("<item name=\"stfnam\"><![CDATA["+ getStfnam(tenantID,rs.getString("c_user").trim())+"]]></item>");
					strXML.append("<item name=\"c_remark\"><![CDATA["+ (rs.getString("c_remark").trim() == null ? "" : rs.getString("c_remark")) +"]]></item>");
					strXML.append("<item name=\"old_stageid\">"+rs.getString("c_stageid").trim()+"</item>");
					strXML.append("<item name=\"goonam\">"+rs.getString("c_goodnam").trim()+"</item>");

					selectFlg = rs.getString("c_stageid").trim();
				}
				rs.close();
				String strSql1="";
				strSql1 = " select c_id,c_name  from " + tenantID + ".tba_salestage order by c_order ";

				rs = stmt.executeQuery(strSql1);

				while(rs.next()){
					if(selectFlg.equals(rs.getString("c_id").trim()))
					{
						strXML.append("<item name=\"stageid\" value=\""+ rs.getString("c_id").trim() +"\" selected=\"selected\">"+ rs.getString("c_name").trim() +"</item>");
					}
					else
					{
						strXML.append("<item name=\"stageid\" value=\""+ rs.getString("c_id").trim() +"\">"+ rs.getString("c_name").trim() +"</item>");
					}
				}

				rs.close();
				
			}else
			{
		         Timestamp createDate = new Timestamp(System.currentTimeMillis());
		         String strCreateDate=createDate.toString().substring(0,10);
    			
		         String strSql2="";
		         strSql2 = " select c_id,c_name  from " + tenantID + ".tba_salestage  order by c_order ";
				
				 ResultSet rs2 = stmt.executeQuery(strSql2);

				while(rs2.next()){					
					strXML.append("<item name=\"stageid\" value=\""+ rs2.getString("c_id").trim() +"\">"+ rs2.getString("c_name").trim() +"</item>");
				}

				rs2.close();
				strXML.append("<item name=\"c_createdate\">"+ strCreateDate +"</item>");
				strXML.append("<item name=\"userid\">"+ usr_id +"</item>");
				strXML.append("<item name=\"stfnam\"><![CDATA["+ getStfnam(tenantID,usr_id)+"]]></item>");
				
				ArrayList<String> al = getStageList(tenantID);
				String possibility = al.get(2);
				if(StringUtils.isNotBlank(possibility))
				{
					strXML.append("<item name=\"c_possibility\" value=\""+ possibility +"\""+"  selected=\"selected\">"+ possibility +"%</item>");		
				}
			}
					      
			stmt.close();

			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML",strXML);
		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getOneCalneTra-->strSql="+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getOneCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}


	private String getSaleStageName(String tenantID, String stageID){
		Connection conn = null;
		String sql = "";
		String StageName = "";


		try{
			conn = manager.getConnection("usr", tenantID);

        	sql = "select c_name  from " + tenantID + ".tba_salestage where c_id=? ";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, stageID);

        	ResultSet rs = stmt.executeQuery();

			while(rs.next()){
				StageName= rs.getString("c_name").trim();
			}

       		rs.close();
       		stmt.close();

		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getStageName-->SQL："+ sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getStageName", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}

		return StageName;
	}


	/*
	 *
	 * Description：获得销售机会的最大键值
	 *
	 * Parameters：tenantID：租户ID
	 *
	 * @return ：销售机会ID
	 *
	 */

	public String getCalneTraMaxID(String tenantID){
	    Connection conn = null;
		String strSql = "";
		String maxID = "";

		try{
			conn = manager.getConnection("usr", tenantID);

			strSql = " SELECT max(c_id) as c_id FROM " + tenantID + ".tba_calnetra ";

			Statement stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery(strSql);

			while(rs.next()){
				maxID= rs.getString("c_id").trim();
			}

			rs.close();
			stmt.close();

		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getCalneTraMaxID-->strSql："+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getCalneTraMaxID", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return maxID;
	}

	public boolean delCalneTraList(String tenantID, String[] chanceID) {
		DBManipulation1 dbManipulation = null;
		String strSql = "";
		boolean delflg = false;
		try {	

		    if(tenantID == null || tenantID.equals("")){
	    		tenantID = "DBA";
	    	}

			dbManipulation = new DBManipulation1("usr", tenantID);

			for(int i =0; i < chanceID.length; i++){
				// quotes in the id are doubled so it stays inside the SQL literal
				String safeID = StringUtils.replace(chanceID[i], "'", "''");
				strSql ="delete " + tenantID + ".tba_calnetra where c_id = '" + safeID + "' ";

				delflg = dbManipulation.execUpdate(strSql);

            	strSql ="delete " + tenantID + ".tba_salepropulsion where c_salechanceid = '" + safeID + "' ";

            	dbManipulation.execUpdate(strSql);

			}
		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->delCalneTraList-->strSql="+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "delCalneTraList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
          try {
              dbManipulation.disConnect();
          } catch (Exception e) {
              throw new EJBException(e.getMessage());
          }
		}
		return delflg;
	}



}
