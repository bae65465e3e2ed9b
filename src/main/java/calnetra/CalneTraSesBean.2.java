package calnetra;

import com.alibaba.fastjson.JSONObject;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;

import enterbean.EntSys;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.EJBException;

public class CalneTraSesBean
{
    DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    String strCommonIP = "";
    String strCommonUser = "";

    public JSONObject getSaleStageList(String tenantID, String user)
    {	
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        String strSql = "";
        StringBuffer strJSON = new StringBuffer();
        
		try 
		{
		    if(tenantID == null || tenantID.equals("")) tenantID = "DBA";
		    conn = manager.getConnection("usr", tenantID);
		    stmt = conn.createStatement();
		    strSql = " select c_id,c_name,c_possibility,c_order,c_staydays,c_finish,c_remark  from " + schemaName(conn, tenantID) + ".tba_salestage order by c_order";
		    rs = stmt.executeQuery(strSql);
		   

			String cid = "";
			String name = "";
			String possibility = "";
			String order = "";
			String staydays = "";
	    	String finish = "";
	    	String remark = "";
			
			strJSON.append("{\"result\":[");
			
			int number = 0;// 0代表没有查询结果
			while(rs.next())
			{
				number++;
			    cid = rs.getString("c_id") == null ? "" : rs.getString("c_id");
			    name = rs.getString("c_name") == null ? "" : rs.getString("c_name");
			    possibility = rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility");
			    order = rs.getString("c_order") == null ? "" : rs.getString("c_order");
			    staydays = rs.getString("c_staydays") == null ? "" : rs.getString("c_staydays");
			    finish = rs.getString("c_finish") == null ? "" : rs.getString("c_finish");
			    remark = rs.getString("c_remark") == null ? "" : rs.getString("c_remark");
			    
			    strJSON.append("{");
				strJSON.append("\"cid\":\"" + cid + "\",");
				strJSON.append("\"name\":\"" + name + "\",");
				strJSON.append("\"possibility\":\"" + possibility + "%\",");
				strJSON.append("\"order\":\"" + order + "\",");
				strJSON.append("\"staydays\":\"" + staydays + "\",");
				strJSON.append("\"finish\":\"" + finish + "\",");
				strJSON.append("\"remark\":\"" + remark + "\"");
				strJSON.append("},");
			}
			//去掉最后一个",",之后进行判断number>0
			if(number>0) strJSON.deleteCharAt(strJSON.length()-1);
			strJSON.append("]}");
		    rs.close();
			stmt.close();
		} 
		catch (Exception ex) 
		{
			System.out.println("CalneTraSesBean-->getSaleStageList-->strSql="+strSql);
			log.writeLog("ERROR", this.strCommonIP, this.strCommonUser, "CalneTraSesBean", "getSaleStageList", ex.getMessage());     
            throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(conn != null) manager.freeConnection("usr" + tenantID, conn);
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}        
		}
		return JSONObject.parseObject(strJSON.toString());
    }

	public boolean updateStageListOrder(String tenantID, String cids, String orders) {
		String sql = "";
		ArrayList<String> sqlArr = new ArrayList<String>();
		if(EntSys.getSysOnline()==false){
			if(tenantID == null || tenantID.equals("")) 
			tenantID = "DBA";
		}
		DBManipulation1 dbManipulation = null;
		boolean result = false;		
		try			
   		{			
			String[] cidArr = cids.split(",");
			String[] orderArr = orders.split(",");
			dbManipulation = new DBManipulation1("usr", tenantID);
			for(int i=0; i<cidArr.length; i++){
				// quotes are doubled so the values stay inside their SQL literals
				sql = "update tba_salestage set c_order = '" + orderArr[i].replace("'", "''") + "' where c_id = '" + cidArr[i].replace("'", "''") + "';";
				sqlArr.add(sql);
			}
			result = dbManipulation.execUpdate(sqlArr);			
   		}			
   		catch(Exception e)			
   		{ 			
   			e.printStackTrace();			
   		}			
   		finally 			
   		{ 			
   			try			
   			{ 			
   				dbManipulation.disConnect(); 			
   			}			
   			catch(Exception e)			
   			{ 			
   				e.printStackTrace(); 			
   			} 			
   		}
		return result;
	}

	public HashMap getOneSaleStage(String tenantID, String id)
	{
		HashMap hm = new HashMap();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;        
        String strSql = "";
        StringBuffer strXML = new StringBuffer();       
		try 
		{
		    if(tenantID == null || tenantID.equals("")) tenantID = "DBA";
		    conn = manager.getConnection("usr", tenantID);
		    strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		    strXML.append("<root>");
		    strXML.append("<metadata category=\"form\">");
		    
		    strSql = " SELECT c_id,c_name,c_possibility,c_order,c_staydays,c_finish,c_remark  FROM  " + schemaName(conn, tenantID) + ".tba_salestage where c_id=?";
		    
		    stmt = conn.prepareStatement(strSql);
		    stmt.setString(1, id);
		    rs = stmt.executeQuery();
		    while(rs.next())
			{
		    	strXML.append("<item name=\"c_id\"><![CDATA[" + rs.getString("c_id").trim() + "]]></item>");
		    	strXML.append("<item name=\"c_name\"><![CDATA[" + (rs.getString("c_name") == null ? "" : rs.getString("c_name")) + "]]></item>");
		    	strXML.append("<item name=\"c_possibility\" value=\"" + (rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility")) + "\"  selected=\"selected\">" + (rs.getString("c_possibility") == null ? "":rs.getString("c_possibility")) + "%</item>");
		    	strXML.append("<item name=\"c_order\" value=\"" + rs.getString("c_order").trim() + "\" selected=\"selected\">" + rs.getString("c_order").trim() + "</item>");
		    	strXML.append("<item name=\"c_staydays\"><![CDATA[" + rs.getString("c_staydays").trim() + "]]></item>");
		    	strXML.append("<item name=\"c_finish\">" + (rs.getString("c_finish")==null?"0":rs.getString("c_finish").trim()) + "</item>");
		    	strXML.append("<item name=\"c_remark\"><![CDATA[" + (rs.getString("c_remark") == null ? "" : rs.getString("c_remark")) + "]]></item>");
			}    
		    rs.close();
			stmt.close();

		    strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML", strXML);
			
		} 
		catch (Exception ex) 
		{
			System.out.println("CalneTraSesBean-->getOneSaleStage-->strSql="+strSql);
			log.writeLog("ERROR", this.strCommonIP, this.strCommonUser, "CalneTraSesBean", "getOneSaleStage", ex.getMessage());     
            throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(conn != null) manager.freeConnection("usr" + tenantID, conn);
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}			
		}
		return hm;
	}

	public HashMap getCalneTraList(String tenantID, String stfcod, String userid,
			String stfnum, int pageCount, int pageIndex, String stageid,
			String strkey, String strord) {
	        return getCalneTraList(tenantID, stfcod, userid, stfnum, pageCount, pageIndex, stageid, strkey, strord, null, null);
	}

	private static String schemaName(Connection conn, String tenantID) throws SQLException {
		if (tenantID.matches("[A-Za-z][A-Za-z0-9_]*")) return tenantID;
		String quote = conn.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().isEmpty() || tenantID.contains(quote) || tenantID.indexOf('\0') >= 0) {
			throw new SQLException("Invalid schema name: " + tenantID);
		}
		return quote + tenantID + quote;
	}

}
