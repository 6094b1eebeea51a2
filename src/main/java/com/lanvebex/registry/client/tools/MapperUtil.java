package com.lanvebex.registry.client.tools;

import com.lanvebex.registry.client.PlatformsDTO;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.johnzon.mapper.Mapper;
import org.apache.johnzon.mapper.MapperBuilder;

/**
 * Utility class based on Johnzon Mapper 
 */
public class MapperUtil {

  private Mapper mapper ;

  public MapperUtil () {
    this.mapper = new MapperBuilder().build() ;
  }

  /**
   * Map Json response (3DComapss) to PlatformDTO
   * @param json : String for HTTP response body
   * @return PlatformDTO
   */
  public PlatformsDTO fromJson (String json) {
    return this.mapper.readObject(json, PlatformsDTO.class) ;
  }
  
  public Map<String, String> fromJsonObject (JsonObject json) {
    
    HashMap<String, String> result = new HashMap<String, String>() ;
    
    json.forEach((k, v) -> {
      
      // Each value must be a JSON object with a string "url", otherwise getString throws and the
      // whole call fails. For example, {"eu":{"url":"a"}} gives eu -> a. An empty object gives an
      // empty map.
      result.put(k, Json.createReader(new StringReader(v.toString())).readObject().getString("url"));
    });
    
    return result ;
  }
}
